/*
 * Lets the signed-in user manage the people (controllers) who may follow their location. onCreate
 * loads the list through getList, fetches help text with HelpTextLoader and wires a per-row action
 * dialog. A picked phone contact becomes a new controller: CheckMobiUser matches it to a Parse
 * user by phone number, saves it and reloads the list by calling getList again. SafetyListAdapter
 * draws rows straight from the shared contactList field, while listCount tracks how many entries
 * are still shown and drives the add button and the help text. Switching a controller to
 * CONTROL_ALWAYS starts ControlGpsService if it is not running, and switching back to
 * CONTROL_ORDERS stops the service once the server reports no other CONTROL_ALWAYS controller for
 * this user.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.service.ControlGpsService;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Safety Settings Activity
 * Shows list of users controlling user state
 */
public class SafetySettingsActivity extends AppCompatActivity {

    // list of users to display
    private List<SafetyController2> contactList;

    // contact picker intent code
    private static final int CONTACT_PICKER = 0;

    // Progress dialog
    private ProgressDialog dialog;

    // Layout components
    private Button selectContactsButton;
    /**
     * Row widget references that getView reassigns for every row it builds, so they only ever
     * point at the most recently inflated row and are not kept per item.
     */
    private TextView userNameTextView;
    private TextView userPhoneTextView;
    private ImageView removeUserButton;
    private ImageView controlTypeImageView;
    private ImageView itemMenuImageView;
    private ImageView userHasAppImageView;
    private ImageView userInstalledAppImageView;
    private Switch safetyModeSwitch;
    private ListView contactsListView;
    private TextView helpTextView;

    /**
     * Buttons of the item action dialog, reassigned on each row click; which of them get set
     * depends on the layout chosen in onItemClick.
     */
    private Button inviteGuardButton;
    private Button deleteGuardButton;
    private Button followAlwaysButton;
    private Button followOrdersButton;
    private Button dialogCancelButton;

    // Animation
    private Bundle bndlAnimation;

    // List counters
    private int listCount = 0;
    /**
     * Number of unarchived entries that have an app user id, recomputed in notifyDataSetChanged to
     * decide the SAFETY_LIST_EXISTS preference.
     */
    private int safetyControllersCount = 0;
    /**
     * Recreated on every getList answer; it stays null until the first load returns, which
     * onActivityResult checks for.
     */
    private SafetyListAdapter arrayAdapter;

    private Tracker mTracker;

    /**
     * Current user's id as a string; every query and every new controller converts it with
     * Integer.parseInt, so a non-numeric value makes those calls throw NumberFormatException.
     */
    private String userId;

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to analytics on every resume, including on return from the contact
        // picker.
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    private NotificationManager notificationManager;
    /**
     * Set by HelpTextLoader once a help text is found; notifyDataSetChanged reveals the help view
     * only when this is true, because either the list or the help text may arrive first.
     */
    private boolean helpTextAvailable = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        userId = MobiTaxiUtil.getUserId(this);

        // Custom transition options, passed to startActivityForResult when the contact picker
        // opens.
        bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();

        // Obtain the shared Tracker instance.
        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        /**
        *   Initialize Layout components
        */
        selectContactsButton = (Button) findViewById(R.id.selectContactsButton);
        contactsListView = (ListView) findViewById(R.id.contactsListView);

        // Clicking a row opens a title-less dialog whose layout and actions depend on whether the
        // controller has a matched app user.
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The position indexes contactList directly, since the adapter reports
                // contactList.size() as its count and holds no items of its own.
                final SafetyController2 controller = contactList.get(position);

                final Dialog dialog = new Dialog(SafetySettingsActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // A non-null scUserId means CheckMobiUser found a registered user for this phone
                // number, so the dialog offers the follow modes; otherwise it offers to invite the
                // contact.
                if (controller.getScUserId() != null) {

                    dialog.setContentView(R.layout.guard_app_installed_menu_layout);

                    followAlwaysButton = (Button) dialog.findViewById(R.id.followAlwaysButton);
                    followOrdersButton = (Button) dialog.findViewById(R.id.followOrdersButton);
                    deleteGuardButton = (Button) dialog.findViewById(R.id.deleteGuardButton);
                    dialogCancelButton = (Button) dialog.findViewById(R.id.dialogCancelButton);

                    followAlwaysButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The new mode is set locally first and the service is started before
                            // the save finishes; the row is redrawn only when the save callback
                            // runs, whatever its outcome.
                            controller.setControlType("CONTROL_ALWAYS");

                            // The guard keeps a second CONTROL_ALWAYS controller from restarting a
                            // service that is already running.
                            if(!MobiTaxiUtil.isServiceRunning(ControlGpsService.class, SafetySettingsActivity.this)) {
                                Intent serviceIntent = new Intent(SafetySettingsActivity.this, ControlGpsService.class);
                                serviceIntent.setAction("START_SERVICE");
                                startService(serviceIntent);
                            }

                            controller.saveInBackground(new SaveMTCallback() {
                                @Override
                                public void done(MobiTaxiObject mobiObject, Exception e) {
                                    arrayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });

                    followOrdersButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            controller.setControlType("CONTROL_ORDERS");

                            // The save must finish before the follow-up query, so the server no
                            // longer counts this controller as CONTROL_ALWAYS when deciding
                            // whether to stop the service.
                            controller.saveInBackground(new SaveMTCallback() {
                                @Override
                                public void done(MobiTaxiObject mobiObject, Exception e) {
                                    if(e == null) {

                                        // Asks the server for this user's remaining non-archived
                                        // CONTROL_ALWAYS controllers; for userId 42 the condition
                                        // reads where o.userId = 42 and o.controlType =
                                        // 'CONTROL_ALWAYS' and o.archived = 0.
                                        SafetyController2.findByQueryInBackground(
                                                "where o.userId = " + Integer.parseInt(userId) +
                                                        " and o.controlType = 'CONTROL_ALWAYS' and o.archived = 0", new FindMTCallback<SafetyController2>() {
                                                    @Override
                                                    public void done(String jsonArray, Exception e) {

                                                        if (e == null) {

                                                            List<SafetyController2> controllers = MobiTaxiUtil.stringToArray(jsonArray, SafetyController2[].class);

                                                            // The service is stopped only when no such
                                                            // controller remains; while one other controller is
                                                            // still on CONTROL_ALWAYS, it keeps running.
                                                            if (controllers == null || controllers.size() == 0) {

                                                                if(MobiTaxiUtil.isServiceRunning(ControlGpsService.class, SafetySettingsActivity.this)) {
                                                                    Intent serviceIntent = new Intent(SafetySettingsActivity.this, ControlGpsService.class);
                                                                    serviceIntent.setAction("STOP_SERVICE");
                                                                    startService(serviceIntent);
                                                                }
                                                            }

                                                        } else {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                        );

                                        // Redraws the list right after starting the query, without
                                        // waiting for its answer; after a failed save nothing is
                                        // redrawn.
                                        arrayAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });

                    deleteGuardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The confirmation dialog is not cancelable, so back or an outside
                            // touch cannot close it; the user must answer yes or no.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SafetySettingsActivity.this);
                            builder.setMessage(getString(R.string.want_to_remove_contact))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Deletion marks the controller archived and saves it
                                            // instead of removing the record, so later queries
                                            // filtered on o.archived = 0 skip it.
                                            controller.setArchived(true);
                                            controller.saveInBackground(new SaveMTCallback() {
                                                @Override
                                                public void done(MobiTaxiObject mobiObject, Exception e) {
                                                    // Runs in the save callback whether or not the save
                                                    // failed, and removes the item from contactList and
                                                    // from listCount together so both stay in step.
                                                    contactList.remove(controller);
                                                    listCount--;
                                                    arrayAdapter.notifyDataSetChanged();

                                                    // Of the three delete paths in this screen, only
                                                    // this one, for controllers with an app user id,
                                                    // calls checkIfUserControlled after removal.
                                                    MobiTaxiUtil.checkIfUserControlled(SafetySettingsActivity.this);
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                } else {

                    // Controllers without an app user id get a smaller menu: invite, delete or
                    // cancel.
                    dialog.setContentView(R.layout.guard_app_not_installed_menu_layout);

                    inviteGuardButton = (Button) dialog.findViewById(R.id.inviteGuardButton);
                    deleteGuardButton = (Button) dialog.findViewById(R.id.deleteGuardButton);
                    dialogCancelButton = (Button) dialog.findViewById(R.id.dialogCancelButton);

                    inviteGuardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            MobiTaxiUtil.inviteUser(SafetySettingsActivity.this, null);
                        }
                    });

                    deleteGuardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(SafetySettingsActivity.this);
                            builder.setMessage(getString(R.string.want_to_remove_contact))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            controller.setArchived(true);
                                            controller.saveInBackground(new SaveMTCallback() {
                                                @Override
                                                public void done(MobiTaxiObject mobiObject, Exception e) {
                                                    // Same removal as in the installed-app branch, but
                                                    // without the checkIfUserControlled call.
                                                    contactList.remove(controller);
                                                    listCount--;
                                                    arrayAdapter.notifyDataSetChanged();
                                                }
                                            });
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                }

                // One dialog is built and shown per click, and its buttons reach this controller
                // through the captured final local.
                dialog.show();
            }
        });

        helpTextView = (TextView) findViewById(R.id.helpTextView);
        // Runs on the thread pool so the help text load runs alongside other AsyncTasks, such as
        // CheckMobiUser, instead of waiting in the default serial queue.
        new HelpTextLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The list load and the help text load run at the same time; each UI update copes with the
        // other result not having arrived yet.
        getList();
    }

    /**
     * Shows a progress dialog and loads this user's non-archived controllers. Each load closes its
     * own dialog in the callback whether or not the query failed, also when loads overlap.
     */
    private void getList() {
        dialog = new ProgressDialog(SafetySettingsActivity.this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();
        final ProgressDialog loadDialog = dialog;
        SafetyController2.findByQueryInBackground("where o.userId = " + Integer.parseInt(userId) + " and o.archived = 0",
                new FindMTCallback<SafetyController2>() {
                    @Override
                    public void done(String jsonArray, Exception e) {

                        // A fresh list replaces the old one on every answer; after a failed query
                        // it stays empty, so the screen shows no controllers rather than stale
                        // ones.
                        contactList = new ArrayList<SafetyController2>();

                        if (e == null) {
                            List<SafetyController2> controllers = MobiTaxiUtil.stringToArray(jsonArray, SafetyController2[].class);
                            contactList.addAll(controllers);
                        }
                        listCount = contactList.size();

                        // A new adapter is built every time, and because it reads contactList
                        // directly its notifyDataSetChanged then updates the button, the help text
                        // and the preference.
                        arrayAdapter = new SafetyListAdapter(SafetySettingsActivity.this);
                        contactsListView.setAdapter(arrayAdapter);
                        arrayAdapter.notifyDataSetChanged();

                        loadDialog.cancel();
                    }
                }
        );
    }

    // Open contact list
    public void openContactList(View v) {
        // The picker is restricted to phone entries, so the returned URI points at phone rows
        // whose NUMBER and DISPLAY_NAME columns onActivityResult reads.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        startActivityForResult(contactPickerIntent, CONTACT_PICKER, bndlAnimation);
    }

    // Save results
    public void save(View v) {
        // Starts a background save for every controller in the list, including archived ones, then
        // shows the toast and closes the screen without waiting for any save to finish.
        if(contactList != null) {
            for (SafetyController2 controller: contactList) {
                controller.saveInBackground();
            }
        }
        Toast.makeText(SafetySettingsActivity.this, getString(R.string.changes_saved), Toast.LENGTH_LONG).show();
        finish();
    }

    // Handle contact selection
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (CONTACT_PICKER):
                // A cancelled picker returns a different result code, and nothing is added.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c =  managedQuery(contactData, null, null, null, null);
                    // Every row the cursor yields is handled in turn, each with its own duplicate
                    // check and user lookup.
                    while (c.moveToNext()) {
                        String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phone = MobiTaxiUtil.checkPhoneNumber(phone);
                        // checkPhoneNumber returns this marker for a number it rejects; such
                        // numbers are skipped without telling the user, and only normalised
                        // numbers reach the duplicate check.
                        if(!phone.equals("error_incorrect_phone_number")) {
                            // Before the first load has answered there is no adapter yet; like notAdded,
                            // that counts as nothing added.
                            if(arrayAdapter == null || arrayAdapter.notAdded(phone)) {
                                // get name
                                String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                // New controllers start in CONTROL_ORDERS mode and unarchived,
                                // linked to the current user's id and phone; CheckMobiUser fills
                                // in the app user id.
                                final SafetyController2 contact = new SafetyController2();
                                contact.setScPhoneNumber(phone);
                                contact.setScName(name);
                                contact.setUserId(Integer.parseInt(userId));
                                contact.setPhoneNumber(MobiTaxiUtil.getPhoneNumber(this));
                                contact.setControlType("CONTROL_ORDERS");
                                contact.setArchived(false);

                                // The contact is not put into contactList here; it appears only
                                // after CheckMobiUser has saved it and getList has reloaded the
                                // list.
                                new CheckMobiUser(contact).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Toast.makeText(SafetySettingsActivity.this, getString(R.string.contact_already_added), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
        }
    }

    // Navigate back
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home/up item closes the screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Passes no items to ArrayAdapter and reads the activity's contactList in getCount and getView
     * instead, so changes to that list show after notifyDataSetChanged.
     */
    private class SafetyListAdapter extends ArrayAdapter<SafetyController2> {

        private Context context;

        public SafetyListAdapter(Context context) {
            super(context, R.layout.selected_safety_user);
            this.context = context;
        }

            /**
             * Appends to the shared contactList rather than to ArrayAdapter's own storage, and
             * does not refresh the view itself.
             */
            @Override
        public void add(SafetyController2 object) {
            contactList.add(object);
        }

        /**
         * Linear scan of contactList that compares stored scPhoneNumber values exactly; archived
         * entries still in the list count too, so a contact removed with the row button is
         * reported as already added until the next reload.
         */
        public boolean notAdded(String phone) {
            boolean notAdded = true;
            if(contactList != null) {
                for (SafetyController2 contact: contactList) {
                    if(contact.getScPhoneNumber().equals(phone)) {
                        notAdded = false;
                        break;
                    }
                }
            }
            return notAdded;
        }

        /**
         * Besides the normal refresh, updates the add button, the help text and the
         * SAFETY_LIST_EXISTS preference from listCount and contactList.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Example: with 7 shown entries the add button is hidden, with 6 it is shown with the
            // add-more text, and with 0 it shows the select text.
            if(listCount > 0) {
                selectContactsButton.setText(getString(R.string.add_contacts));
                helpTextView.setVisibility(View.GONE);

                if(listCount > 6) {
                    selectContactsButton.setVisibility(View.GONE);
                } else {
                    selectContactsButton.setVisibility(View.VISIBLE);
                }

            } else {
                // This false is overwritten by the count below, which always writes the preference
                // last.
                MobiTaxiUtil.setBooleanPreference(SafetySettingsActivity.this,
                        "SAFETY_LIST_EXISTS", false);
                selectContactsButton.setText(getString(R.string.select_contacts));
                selectContactsButton.setVisibility(View.VISIBLE);


                if(helpTextAvailable) {
                    helpTextView.setVisibility(View.VISIBLE);
                }
            }

            // Example: with three entries where one is archived, one has no user id and one is
            // unarchived with a user id, the count is 1 and the preference becomes true.
            safetyControllersCount = 0;
            for (SafetyController2 controller: contactList) {
                if(!controller.isArchived() && controller.getScUserId() != null) {
                    safetyControllersCount++;
                }
            }
            if(safetyControllersCount > 0) {
                MobiTaxiUtil.setBooleanPreference(SafetySettingsActivity.this,
                        "SAFETY_LIST_EXISTS", true);
            } else {
                MobiTaxiUtil.setBooleanPreference(SafetySettingsActivity.this,
                        "SAFETY_LIST_EXISTS", false);
            }
        }

        // Get view for listView
        public View getView(final int position, View oldView, ViewGroup parent) {

            // A fresh row is inflated on every call and oldView is never reused, so the listeners
            // set below belong only to this row.
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inf.inflate(R.layout.selected_safety_user, parent, false);

            final SafetyController2 contact = contactList.get(position);

            // Initialise layout components
            userPhoneTextView = (TextView) v.findViewById(R.id.userPhoneTextView);
            userNameTextView = (TextView) v.findViewById(R.id.userNameTextView);
            removeUserButton = (ImageView) v.findViewById(R.id.removeUserButton);
            userHasAppImageView = (ImageView) v.findViewById(R.id.userHasAppImageView);
            userInstalledAppImageView = (ImageView) v.findViewById(R.id.userInstalledAppImageView);
            safetyModeSwitch = (Switch) v.findViewById(R.id.safetyModeSwitch);
            itemMenuImageView = (ImageView) v.findViewById(R.id.itemMenuImageView);
            controlTypeImageView = (ImageView) v.findViewById(R.id.controlTypeImageView);

            // Display Phone number and Name if exists
            final String phoneNumber = contact.getScPhoneNumber();
            String name = contact.getScName();
            userPhoneTextView.setText(phoneNumber);
            userNameTextView.setText(name);

            // Set image to phone status
            Integer installedApp = contact.getScUserId();
            // Rows of matched app users get the app icon plus a mode icon when the mode is one of
            // the two known values; other rows get the not-installed icon and leave the mode icon
            // as the layout defines it.
            if(installedApp != null) {
                // UserId found
                userInstalledAppImageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.mobi_taxi));

                if(contact.getControlType() != null && contact.getControlType().equals("CONTROL_ALWAYS")) {
                    controlTypeImageView.setVisibility(View.VISIBLE);
                    controlTypeImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.follow_always));
                } else if(contact.getControlType() != null && contact.getControlType().equals("CONTROL_ORDERS")){
                    controlTypeImageView.setVisibility(View.VISIBLE);
                    controlTypeImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.only_orders));
                }

            } else {
                userInstalledAppImageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.mobitaxi_not_installed_icon));
            }

            // Open dialog to delete user from list
            removeUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SafetySettingsActivity.this);
                    builder.setMessage(getString(R.string.want_to_remove_contact))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // save as archived object
                                    contact.setArchived(true);
                                    contact.saveInBackground();
                                    listCount--;
                                    arrayAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // enable/disable safety mode switch
            boolean alwaysLocate = contact.getControlType() != null &&
                    contact.getControlType().equals("CONTROL_ALWAYS");
            // The checked state is set before the listener is attached, so filling in the row does
            // not trigger a mode change.
            safetyModeSwitch.setChecked(alwaysLocate);

                safetyModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Same start and stop logic as the row dialog's follow buttons, but it
                        // uses the adapter's context.
                        if(isChecked) {

                            contact.setControlType("CONTROL_ALWAYS");

                            if(!MobiTaxiUtil.isServiceRunning(ControlGpsService.class, context)) {
                                Intent serviceIntent = new Intent(context, ControlGpsService.class);
                                serviceIntent.setAction("START_SERVICE");
                                context.startService(serviceIntent);
                            }

                            // The save runs without a callback, so the row's mode icon is not
                            // redrawn until the next refresh.
                            contact.saveInBackground();

                        } else {
                            contact.setControlType("CONTROL_ORDERS");

                            contact.saveInBackground(new SaveMTCallback() {
                                @Override
                                public void done(MobiTaxiObject mobiObject, Exception e) {
                                    if(e == null) {

                                        // Runs only after the CONTROL_ORDERS save succeeded, so
                                        // the query cannot still count this controller as
                                        // following always.
                                        SafetyController2.findByQueryInBackground(
                                                "where o.userId = " + Integer.parseInt(userId) +
                                                " and o.controlType = 'CONTROL_ALWAYS' and o.archived = 0", new FindMTCallback<SafetyController2>() {
                                                    @Override
                                                    public void done(String jsonArray, Exception e) {

                                                        if (e == null) {

                                                            List<SafetyController2> controllers = MobiTaxiUtil.stringToArray(jsonArray, SafetyController2[].class);

                                                            if (controllers == null || controllers.size() == 0) {

                                                                if(MobiTaxiUtil.isServiceRunning(ControlGpsService.class, context)) {
                                                                    Intent serviceIntent = new Intent(context, ControlGpsService.class);
                                                                    serviceIntent.setAction("STOP_SERVICE");
                                                                    context.startService(serviceIntent);
                                                                }
                                                            }

                                                        } else {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                        );

                                    }
                                }
                            });
                        }
                    }
                });

            // set null view if item archived (deleted)
            if(contactList.get(position).isArchived() != null &&
                    contactList.get(position).isArchived()) {
                // Archived entries get an empty row layout, and the null check above covers an
                // unset archived flag. The row built earlier, with its listeners, is discarded.
                v = inf.inflate(R.layout.null_row, parent, false);
            }

            return v;
        }

        public int getCount() {
            // The count includes archived entries, which are drawn as empty rows.
            return contactList.size();
        }
    }

    /**
     * Matches a new controller's phone number to a Parse user, records the result in scUserId,
     * saves the controller and reloads the list.
     */
    private class CheckMobiUser extends AsyncTask<Void, Void, String> {

        private SafetyController2 contact;

        public CheckMobiUser(SafetyController2 contact) {
            this.contact = contact;
        }
        /**
         * Runs off the UI thread because query.find blocks; it compares the username field with
         * the phone number and returns the first match's userId string, or null when nothing
         * matched or the query threw.
         */
        @Override
        protected String doInBackground(Void... params) {

            String id = null;

            try {
                // try to find user by phone number
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("username", contact.getScPhoneNumber());
                List<ParseUser> users = query.find();

                if(users != null && users.size() > 0) {
                    ParseUser user = users.get(0);
                    id = user.getString("userId");
                }

            } catch (ParseException e) {
                // user not found
            }

            return id;
        }

        @Override
        protected void onPostExecute(String id) {

            // Runs on the UI thread; a found id must parse as an int, or Integer.parseInt throws
            // here.
            if(id != null) {
                // User already exists
                contact.setScUserId(Integer.parseInt(id));
                boolean messageReadFlag = MobiTaxiUtil.getBooleanPreference(SafetySettingsActivity.this,
                        "MAKE_SURE_MESSAGE_READ", false);

                // The notice appears for each matched contact until the user ticks the checkbox,
                // which stores MAKE_SURE_MESSAGE_READ as true.
                if(!messageReadFlag) {

                    final Dialog dialog = new Dialog(SafetySettingsActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.make_sure_dialog);

                    final Button okDialogButton = (Button) dialog.findViewById(R.id.okDialogButton);
                    final CheckBox messageReadCheckBox = (CheckBox) dialog.findViewById(R.id.messageReadCheckBox);

                    okDialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            if(messageReadCheckBox.isChecked()) {
                                MobiTaxiUtil.setBooleanPreference(SafetySettingsActivity.this,
                                        "MAKE_SURE_MESSAGE_READ", true);
                            }
                        }
                    });

                    dialog.show();
                }

            } else {
                // An unmatched phone leaves the controller without an app user id, so its row
                // later offers the invite menu.
                contact.setScUserId(null);
            }

            // The save runs in both cases, and the list is reloaded whether or not the save
            // succeeded.
            contact.saveInBackground(new SaveMTCallback() {
                @Override
                public void done(MobiTaxiObject mobiObject, Exception e) {
                    getList();
                }
            });
        }
    }

    /**
     * Find and set help text for safety settings
     * */
    private class HelpTextLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The settings key is built from the device language in upper case, so a device set to
            // English looks up SAFETY_SETTINGS_HELP_EN; the first match's value is returned, or
            // null when none exists or the query fails.
            Locale current = getResources().getConfiguration().locale;
            String lang = current.getLanguage();

            ParseQuery<AppSettings> query = AppSettings.getQuery();
            query.whereEqualTo("name", "SAFETY_SETTINGS_HELP_" + lang.toUpperCase());

            List<AppSettings> values = new ArrayList<AppSettings>();
            try {
                values = query.find();
                if(values != null && values.size() > 0) {
                    String helpText = values.get(0).getValue();
                    return helpText;
                }
            } catch (ParseException e) {
                // No settings available
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // With no text found, the help view keeps the layout's state and helpTextAvailable
            // stays false.
            if(result != null) {
                helpTextView.setText(result);
                helpTextAvailable = true;

                // Shown right away only if the list is empty at this moment; if the list loads
                // later, notifyDataSetChanged hides or shows it.
                if(listCount == 0) {
                    helpTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
