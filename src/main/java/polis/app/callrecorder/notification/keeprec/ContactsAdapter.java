/*
 * Shows contacts as name-and-phone rows for an auto-complete field and supplies the suggestions
 * through a custom filter. The filter runs a contact search with the typed text on a worker
 * thread. The results are then published on the UI thread by clearing the adapter and adding the
 * matches, which getView draws into recycled rows.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.unlimited.R;

public class ContactsAdapter extends ArrayAdapter<ContactItem> {

    Context context;

    public ContactsAdapter(Context context, ArrayList<ContactItem> contacts) {
        super(context, R.layout.contacts_list_item, contacts);
        this.context = context;
        Logger.log("!!!AutoComplete", "Contacts size = " + contacts.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the list passes one, so only a null convertView costs a fresh
        // inflation.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contacts_list_item, parent, false);
        }

        ContactItem contacts = getItem(position);

        // A null item leaves the recycled row showing whatever it held before.
        if (contacts != null) {
            TextView contactName = ((TextView) (convertView.findViewById(R.id.contact_Name)));
            TextView contactPhone = ((TextView) (convertView.findViewById(R.id.contact_Phone)));

            contactName.setText(contacts.getName());
            contactPhone.setText(contacts.getPhoneNumber());
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults just empties
                // the list.
                if (constraint != null) {
                    Logger.log("!!!AutoComplete", "CharSequence = " + constraint.toString());
                    results.values = ContactItem.Lookup.search(constraint.toString(), getContext());
                    results.count = ContactItem.Lookup.search(constraint.toString(), getContext()).size();

                    Logger.log("!!!AutoComplete", "Filtered values = " + results.values.toString());

                }
                Logger.log("!!!AutoComplete", "Filtered contcts size = " + results.count);
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {

                clear();
                // With no matches the adapter stays empty and observers are told the data is
                // invalid, before the change notice that follows either branch.
                if (results != null && results.count > 0) {
                    addAll((ArrayList<ContactItem>) results.values);
                } else {
                    notifyDataSetInvalidated();
                }
                notifyDataSetChanged();
            }
        };
    }
}
