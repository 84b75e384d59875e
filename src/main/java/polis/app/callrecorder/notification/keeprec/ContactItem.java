/*
 * Pairs a contact name with a phone number; Lookup queries the contacts provider's phone entries
 * for both fields, sorted by display name.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * A contact's name and phone number, as offered by the keep-record screen's suggestions.
 */
public class ContactItem {

    private final String name;
    private final String phoneNumber;

    public ContactItem(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        // The text shown for an item, e.g. name "Ann" and number "555" give "Ann 555".
        return name + " " + phoneNumber;
    }

    public static class Lookup {

        /**
         * The contacts' phone numbers whose contact name or number holds the text.
         */
        public static ArrayList<ContactItem> search(String text, Context context) {
            ArrayList<ContactItem> contacts = new ArrayList<>();
            // The text goes in as a bound argument rather than into the SQL, but % and _ typed by
            // the user still act as LIKE wildcards.
            String like = "%" + text + "%";
            try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
                    Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?",
                    new String[]{like, like}, Phone.DISPLAY_NAME)) {
                // The provider may return a null cursor, which leaves the list empty; a contact
                // with two numbers yields two items.
                while (cursor != null && cursor.moveToNext()) {
                    contacts.add(new ContactItem(cursor.getString(0), cursor.getString(1)));
                }
            } catch (RuntimeException e) {
                // A failing query, e.g. a SecurityException without the contacts permission, is
                // logged and the items gathered so far are returned.
                polis.app.callrecorder.Logger.log("Contacts", e.toString());
            }
            return contacts;
        }
    }
}
