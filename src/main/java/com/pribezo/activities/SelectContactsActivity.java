/*
 * Lets the user pick phone contacts and hands their numbers to SendSMSActivity. populateContacts
 * reads every phone row from the contacts provider in name order, formats each number, drops
 * repeats and fills ContactAdapter. It runs on each onResume and again when READ_CONTACTS is
 * granted. Tapping a row toggles the contact in _setContactSelected, from which both the row
 * checkbox and the Next button state are derived. Next sends the selected numbers on, and this
 * screen closes itself only when that activity returns RESULT_SENT.
 */
package com.pribezo.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.R;
import com.pribezo.models.ContactModel;
import com.pribezo.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectContactsActivity extends ActivityBase {

    private ListView _listViewContact;
    private Button _btnNext;
    /**
     * Shared by the row click listener, getView and the Next button. Membership relies on
     * ContactModel's equals and hashCode, since each reload creates new instances.
     */
    private HashSet<ContactModel> _setContactSelected = new HashSet<ContactModel>();
    private ContactAdapter _contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil.checkPermission(this, Manifest.permission.READ_CONTACTS, "");
        } else {
            PermissionUtil.allow(Manifest.permission.READ_CONTACTS);
        }

        setContentView(R.layout.activity_selectcontacts);
        this._listViewContact = findViewById(R.id.listViewContact);
        this._btnNext = findViewById(R.id.btnNext);

        this._btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /* Build list of selected phone numbers */
                HashSet<String> numbers = new HashSet<String>();
                for (ContactModel contactModel : _setContactSelected) {
                    String phoneNumber = contactModel.getNumber();
                    numbers.add(phoneNumber);
                }

                Intent intent = new Intent(SelectContactsActivity.this, SendSMSActivity.class);
                intent.putStringArrayListExtra("extra_numbers", new ArrayList<String>(numbers));
                // Started for a result so onActivityResult can close this screen after sending.
                startActivityForResult(intent, 0);
            }
        });


        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT);

                // Opens the contact editor; on return, onResume reloads the list so the new
                // contact appears.
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE); startActivity(intent);
            }
        });

        this._listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                ContactModel contactModel = (ContactModel) SelectContactsActivity.this._contactAdapter.getItem(position);
                // The tapped row's checkbox is updated directly; getView sets the same state the
                // next time the row is drawn.
                CheckBox checkContact = view.findViewById(R.id.checkContact);
                if (!SelectContactsActivity.this._setContactSelected.contains(contactModel)) {
                    SelectContactsActivity.this._setContactSelected.add(contactModel);
                    checkContact.setChecked(true);
                    setButtonStateNext();
                } else {
                    SelectContactsActivity.this._setContactSelected.remove(contactModel);
                    checkContact.setChecked(false);
                    setButtonStateNext();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Reloading here picks up contacts added through btnAdd or elsewhere while this screen was
        // paused.
        populateContacts();
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as going back from SendSMSActivity, keeps this screen and the
        // current selection.
        if (resultCode == RESULT_SENT) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            populateContacts();
        }
    }

    private void setButtonStateNext() {
        // Next is enabled only while at least one contact is selected.
        this._btnNext.setEnabled(_setContactSelected.size() > 0);
    }

    private void populateContacts() {

        // The adapter is created on the first call and reused; later calls clear and refill it.
        if (_contactAdapter == null) {
            _contactAdapter = new ContactAdapter(this);
            this._listViewContact.setAdapter(_contactAdapter);
        }

        _contactAdapter.clear();
        HashSet<String> duplicatePreventionSet = new HashSet<String>();

        try {
            // Rows are sorted by display_name, so when contacts share a formatted number the first
            // name in that order keeps the row. Example: Ann and Bob with the same number give
            // only Ann's row.
            final Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");
            while (phones.moveToNext()) {
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                String phoneNumber = formatPhoneNumber(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                /* Prevent duplicate numbers */
                if (duplicatePreventionSet.contains(phoneNumber)) {
                    continue;
                }

                duplicatePreventionSet.add(phoneNumber);

                ContactModel contactModel = new ContactModel();
                contactModel.setName(name);
                contactModel.setNumber(phoneNumber);
                _contactAdapter.add(contactModel);
            }
            phones.close();
        } catch (Exception ex) {
        }

        // Runs even after a caught exception, so the list shows whatever rows were added before
        // it, possibly none.
        this._contactAdapter.notifyDataSetChanged();
    }

    public class ContactAdapter extends BaseAdapter {

        public ArrayList<ContactModel> _listContactModel;
        private Context _context;

        public ContactAdapter(Context context) {
            this._listContactModel = new ArrayList<ContactModel>();
            this._context = context;
        }

        public void add(ContactModel contactModel) {
            this._listContactModel.add(contactModel);
        }

        public void clear() {
            this._listContactModel.clear();
        }

        @Override
        public int getCount() {
            return this._listContactModel.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the item click handler goes by position, not id.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return this._listContactModel.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Rows are recycled: a new view caches its child views in a ViewHolder tag, and a
            // reused view reads them back.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.listitem_contact, null, true);
                holder.tvname = v.findViewById(R.id.name);
                holder.tvnumber = v.findViewById(R.id.number);
                holder.checkContact = v.findViewById(R.id.checkContact);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.tvname.setText(this._listContactModel.get(position).getName());
            holder.tvnumber.setText(this._listContactModel.get(position).getNumber());

            // The checked state is set on every bind from _setContactSelected, because a recycled
            // row still carries the state of the contact it last showed.
            if (_setContactSelected.contains(this._listContactModel.get(position))) {
                holder.checkContact.setChecked(true);
            } else {
                holder.checkContact.setChecked(false);
            }

            return v;
        }

        private class ViewHolder {
            protected TextView tvname;
            protected TextView tvnumber;
            protected CheckBox checkContact;
        }
    }
}
