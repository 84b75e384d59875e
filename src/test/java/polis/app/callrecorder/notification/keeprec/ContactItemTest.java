/*
 * Tests ContactItem.Lookup.search against two contacts from FakeContactsProvider. Part of a name
 * in lower case finds the first contact, part of a number finds the second, and a query matching
 * neither gives an empty list.
 */
package polis.app.callrecorder.notification.keeprec;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import polis.app.callrecorder.FakeContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactItemTest {

    @Test
    public void searchFindsContactsByNameAndByNumber() {
        // Arguments alternate between name and number, giving two contacts.
        FakeContactsProvider.install("Ann Smith", "5551234", "Bob", "777000");
        Context context = RuntimeEnvironment.getApplication();

        List<ContactItem> byName = ContactItem.Lookup.search("smi", context);
        assertEquals(1, byName.size());
        assertEquals("5551234", byName.get(0).getPhoneNumber());

        List<ContactItem> byNumber = ContactItem.Lookup.search("7700", context);
        assertEquals(1, byNumber.size());
        assertEquals("Bob", byNumber.get(0).getName());

        assertEquals(0, ContactItem.Lookup.search("Carl", context).size());
    }
}
