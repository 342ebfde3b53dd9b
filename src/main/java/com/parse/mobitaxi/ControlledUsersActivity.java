/*
 * Shows the people linked to this user's safety controls, one row per unarchived controller record
 * that matches the user's id or phone number, with names taken from device contacts whose phone
 * number matches. onCreate builds the list, shows a progress dialog and starts two background
 * tasks: one fetches a help text in the UI language, and the other loads contacts. Only after the
 * contacts arrive does getControlledUsers run the server query. Its callback fills controllerList
 * through the adapter and closes the dialog. Tapping a row whose control type is CONTROL_ALWAYS
 * opens MapsActivity for that person.
 */
package com.parse.mobitaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.Contact;
import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ControlledUsersActivity extends AppCompatActivity {
    private String userId;
    /**
     * Backing data for both the adapter and the click handler. The adapter reads rows from here
     * rather than from ArrayAdapter's own storage, so row positions are indexes into this list.
     */
    private List<SafetyController2> controllerList;
    private ListView controlledUsersListView;
    private ControlledUsersListAdapter listAdapter;
    /**
     * Set on a background thread by ContactListLoader and read by getView. It stays null until
     * that task has run.
     */
    private List<Contact> contactList;
    private boolean gotList = false;
    private TextView helpTextView;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controlled_users);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        userId = MobiTaxiUtil.getUserId(this);
        helpTextView = (TextView) findViewById(R.id.helpTextView);
        controlledUsersListView = (ListView) findViewById(R.id.controlledUsersListView);
        controllerList = new ArrayList<SafetyController2>();
        listAdapter = new ControlledUsersListAdapter(this);
        controlledUsersListView.setAdapter(listAdapter);
        // Stays visible until the controlled-users query answers. The callback in
        // getControlledUsers cancels it whether the query succeeded or failed.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();
        controlledUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SafetyController2 controller = controllerList.get(i);
                String controlType = controller.getControlType();
                // Only rows with control type CONTROL_ALWAYS open the map. Taps on other rows, or
                // on rows with no type, do nothing.
                if (controlType != null && controlType.equals("CONTROL_ALWAYS")) {
                    Intent intent = new Intent(ControlledUsersActivity.this, MapsActivity.class);
                    intent.putExtra("controlledUserId", controller.getUserId());
                    intent.putExtra("controlledUserPhone", controller.getPhoneNumber());
                    startActivity(intent);
                }
            }
        });
        // background task to load help text below title
        new HelpTextLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // background task to load contacts from device
        new ContactListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Background task for help text below title
     */
    private class HelpTextLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Locale current = getResources().getConfiguration().locale;
            String lang = current.getLanguage();
            ParseQuery<AppSettings> query = AppSettings.getQuery();
            // The setting is chosen by the UI language. For example, a German locale gives the
            // language code de and the name SAFETY_CONTROLLED_HELP_DE.
            query.whereEqualTo("name", "SAFETY_CONTROLLED_HELP_"+lang.toUpperCase());
            try {
                // query.find blocks, which is allowed here because doInBackground runs off the
                // main thread. Only the first match is used.
                List<AppSettings> list = query.find();
                if (list != null && list.size() > 0) {
                    return list.get(0).getValue();
                }
            } catch (ParseException e) {
            }
            // Returns null on a ParseException or when no setting has that name, and onPostExecute
            // then leaves helpTextView unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                helpTextView.setText(s);
            }
        }
    }

    /*
     Background task for loading device contact list
     */
    private class ContactListLoader extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(Void... params) {
            // The contacts are stored in the activity field as well as returned, because getView
            // reads the field.
            contactList = MobiTaxiUtil.fetchContacts(ControlledUsersActivity.this);
            return contactList;
        }

        @Override
        protected void onPostExecute(List<Contact> list) {
            gotList = true;
            // Runs on the main thread once the contacts are loaded, so the controlled-users query
            // starts only after names are available for matching.
            getControlledUsers();
        }
    }

    private void getControlledUsers() {
        // Matches records whose scUserId equals this user's id or whose scPhoneNumber equals this
        // device's phone number, skips archived ones, and sorts by control type in descending
        // order. Integer.parseInt needs userId to be numeric text; otherwise it throws
        // NumberFormatException before the query is sent.
        SafetyController2.findByQueryInBackground("where (o.scUserId = " + Integer.parseInt(userId) + " or o.scPhoneNumber = '"+MobiTaxiUtil.getPhoneNumber(this)+"') and o.archived = 0 order by o.controlType desc", new FindMTCallback<SafetyController2>() {
            @Override
            public void done(String objectsString, Exception exception) {
                if (exception == null) {
                    List<SafetyController2> list = MobiTaxiUtil.stringToArray(objectsString, SafetyController2[].class);
                    // A null or empty result leaves the current rows unchanged.
                    if (list != null && !list.isEmpty()) {
                        listAdapter.updateList(list);
                    }
                }
                // The dialog is cancelled on error too, so it closes as soon as the query answers.
                dialog.cancel();
            }
        });
    }

    /**
     * Displays controllerList instead of ArrayAdapter's internal items. getCount and getView both
     * read that list, and updateList replaces its contents.
     */
    private class ControlledUsersListAdapter extends ArrayAdapter<SafetyController2> {
        private Context context;

        public ControlledUsersListAdapter(Context context) {
            super(context, R.layout.controlled_user_layout);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.controlled_user_layout, parent, false);
            TextView controlledUserPhoneTextView = (TextView) rowView.findViewById(R.id.controlledUserPhoneTextView);
            TextView controlTypeTextView = (TextView) rowView.findViewById(R.id.controlTypeTextView);
            TextView controlledUserNameTextView = (TextView) rowView.findViewById(R.id.controlledUserNameTextView);
            SafetyController2 controller = controllerList.get(position);
            boolean nameFound = false;
            if (contactList != null) {
                for (Contact contact : contactList) {
                    // Matching is an exact string comparison: the first contact with an identical
                    // number supplies the name, so differently formatted numbers do not match.
                    // With no match, or with no contact list, the phone number fills both fields.
                    if (controller.getPhoneNumber().equals(contact.getPhoneNumber())) {
                        nameFound = true;
                        controlledUserNameTextView.setText(contact.getName());
                        controlledUserPhoneTextView.setText(controller.getPhoneNumber());
                        break;
                    }
                }
            }
            if (!nameFound) {
                controlledUserNameTextView.setText(controller.getPhoneNumber());
                controlledUserPhoneTextView.setText(controller.getPhoneNumber());
            }
            String controlType = controller.getControlType();
            // The control type doubles as a string resource name, so CONTROL_ALWAYS is looked up
            // as R.string.CONTROL_ALWAYS, and null falls back to CONTROL_ORDERS. getIdentifier
            // returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException.
            if (controlType == null) {
                controlType = "CONTROL_ORDERS";
            }
            int resourceId = getResources().getIdentifier(controlType, "string", context.getPackageName());
            controlTypeTextView.setText(getString(resourceId));
            return rowView;
        }

        @Override
        public int getCount() {
            return controllerList.size();
        }

        /**
         * Replaces the contents in place so that the activity's controllerList reference stays
         * shared, then tells the ListView to redraw.
         */
        public void updateList(List<SafetyController2> list) {
            controllerList.clear();
            controllerList.addAll(list);
            notifyDataSetChanged();
        }
    }
}
