/*
 * Resolves phone numbers through the device contacts provider into display names and avatar
 * images. lookupContactName queries PhoneLookup for a name. loadContactDrawable and
 * loadContactBitmap first get a contact id from lookupContactId, then open that contact's photo
 * stream, decode and scale it and pass it through PhotoDrawable. They fall back to the
 * ic_account_circle resource when no photo results. The placeholder values "hidden", "unknown" and
 * the empty string skip all queries.
 */
package polis.app.callrecorder.storage2;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;

import java.io.InputStream;

import polis.app.callrecorder.unlimited.R;

public class ContactLookup
{
    /**
     * Supplies the content resolver, resources and permission checks for every lookup.
     */
    private Context context;

    public ContactLookup(Context context)
    {
        this.context = context;
        // Turns on AppCompat's loading of vector drawables from resources for the whole process
        // before any icon is loaded here.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Null is treated as "hidden". Results: "hidden" for null or "hidden"; "unknown" for "",
     * "unknown", no match or a null cursor; otherwise the first matching display name.
     */
    public String lookupContactName(String phone_number)
    {
        String name = "unknown";
        if (phone_number == null)
            phone_number = "hidden";

        // Placeholders return before any query, with "hidden" echoed back and everything else
        // mapped to "unknown".
        if (phone_number.isEmpty() || phone_number.contentEquals("") || phone_number.contentEquals("hidden") || phone_number.contentEquals("unknown"))
            return phone_number.contentEquals("hidden") ? phone_number : name;

        // Uri.encode keeps characters such as '+' or '#' in the number from being read as URI
        // syntax.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone_number));
        Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{PhoneLookup.DISPLAY_NAME},
                        null, null, null);
        if (cursor != null)
        {
            try
            {
                // On an empty cursor moveToFirst fails and getCount is 0, so the read is skipped;
                // column 0 is DISPLAY_NAME, the only projected column.
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                {
                    name = cursor.getString(0);
                }
                cursor.close();
            } catch (Exception e)
            {
                polis.app.callrecorder.Logger.log("Contacts", e.toString());
            }

        }

        //if contact hidden return hidden
        if (phone_number.contentEquals("hidden"))
            name = phone_number;

        return name;
    }

    /**
     * Strips every non-word character before the query; for example "+12 (345) 678" becomes
     * "12345678". Only letters, digits and underscores remain, so both Uri.encode passes leave the
     * text unchanged. Returns 0 on no match or any exception.
     */
    private int lookupContactId(String phone_number)
    {
        String phone = phone_number.replaceAll("[\\W]", "");
        String phoneNumberEncoded = Uri.encode(phone);
        // 0 when no contact matches, so no photo is looked up.
        int phoneContactID = 0;
        try
        {
            Cursor contactLookupCursor = context.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumberEncoded)),
                    new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null, null);
            if (contactLookupCursor != null)
            {
                while (contactLookupCursor.moveToNext())
                {
                    // The loop overwrites the id on each row, so when several contacts match, the
                    // last row's _ID is returned.
                    phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
                }
                contactLookupCursor.close();
            }
        } catch (Exception e)
        {
            polis.app.callrecorder.Logger.log("Contacts", e.toString());
        }
        polis.app.callrecorder.Logger.log("Contacts", "phoneContactID = " + String.valueOf(phoneContactID));
        return phoneContactID;
    }

    /**
     * phone_number must not be null, since contentEquals is called on it. The default drawable is
     * returned without READ_CONTACTS, for placeholders, when no contact id is found, when there is
     * no photo, or on any exception.
     */
    public Drawable loadContactDrawable(String phone_number)
    {
        Drawable photo = ContextCompat.getDrawable(context, R.drawable.ic_account_circle);
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || phone_number.contentEquals("") || phone_number.contentEquals("hidden") || phone_number.contentEquals("unknown"))
        {
            return photo;
        }
        int person_id = lookupContactId(phone_number);

        if (person_id > 0)
        {
            InputStream photo_stream;
            try
            {
                // From ICE_CREAM_SANDWICH, the overload with true asks for the high-resolution
                // photo when one exists; older releases use the thumbnail-only overload.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
                            context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id), true);
                } else
                {
                    photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
                            context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id));
                }
                Bitmap bitmap = null;
                // A null stream means the contact has no photo, so nothing is decoded and the
                // default drawable stays.
                if (photo_stream != null)
                {
                    bitmap = BitmapFactory.decodeStream(photo_stream);
                }
                if (photo_stream != null)
                {
                    photo_stream.close();
                }

                if (bitmap != null)
                {
                    // Scales to 65×65 without filtering, passes the result through
                    // PhotoDrawable.toBitmap, and wraps that bitmap in a new PhotoDrawable for
                    // display.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 65, 65, false);
                    bitmap = new PhotoDrawable(bitmap).toBitmap();
                    photo = new PhotoDrawable(bitmap);
                }
            } catch (Exception e)
            {
                polis.app.callrecorder.Logger.log("Contacts", e.toString());
            }
        }
        return photo;
    }

    /**
     * Same lookup chain as loadContactDrawable but returns a Bitmap, scaled to 55×55 instead of
     * 65. Whenever the chain yields no bitmap, the ic_account_circle resource is decoded instead.
     */
    public Bitmap loadContactBitmap(String phone_number)
    {
        Bitmap icon = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || phone_number.contentEquals("") || phone_number.contentEquals("hidden") || phone_number.contentEquals("unknown"))
        {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_account_circle);
        }
        int person_id = lookupContactId(phone_number);

        if (person_id > 0)
        {
            InputStream photo_stream;
            try
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
                            context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id), true);
                } else
                {
                    photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
                            context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id));
                }
                if (photo_stream != null)
                {
                    icon = BitmapFactory.decodeStream(photo_stream);
                }
                if (photo_stream != null)
                {
                    photo_stream.close();
                }

                if (icon != null)
                {
                    icon = Bitmap.createScaledBitmap(icon, 55, 55, false);
                }
                // Any exception thrown here lands in the catch below, which substitutes the
                // default icon.
                icon = new PhotoDrawable(icon).toBitmap();
            } catch (Exception e)
            {
                polis.app.callrecorder.Logger.log("Contacts", e.toString());
                icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_account_circle);
            }
        }

        // Covers a missing contact id (0) and a null result from the steps above.
        if (icon == null)
        { //fall back to the default icon
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_account_circle);
        }
        return icon;
    }
}
