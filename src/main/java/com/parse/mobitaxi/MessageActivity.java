/*
 * Lists every message that is not archived, newest startDate first, and tracks which ones this
 * user has read. Each row checks a per-message preference flag; if it is not set, the row asks the
 * server for a ReadMessage for this user. A hit sets the flag and a miss bolds the title. Tapping
 * a row reloads that message by id and shows it in a popup; the first time, it also saves a
 * ReadMessage and sets the flag. A progress dialog covers the first load and is closed by its
 * callback or by onDestroy.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.parse.mobitaxi.entity.AppMessage;
import com.parse.mobitaxi.entity.ReadMessage;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ListView messageListView;
    private TextView emptyListTextView;
    private ProgressDialog dialog;
    /**
     * Numeric user id, written into new ReadMessage records and used to look them up.
     */
    private int userId;
    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();

        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        // A query still running must not leave its progress dialog on a closed screen.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = ((ParseApplication) this.getApplication()).getDefaultTracker();

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();

        // Throws if the stored id is not numeric.
        userId = Integer.parseInt(MobiTaxiUtil.getUserId(this));

        emptyListTextView = (TextView) findViewById(R.id.emptyListTextView);

        messageListView = (ListView) findViewById(R.id.messagesListView);

        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row's objectIdTextView holds the messageId set in getView, so the click
                // needs no access to the adapter's list.
                String objectId = ((TextView) view.findViewById(R.id.objectIdTextView)).getText().toString();

                ParseQuery<AppMessage> query = AppMessage.getQuery();
                // The message is fetched again by id rather than taken from the list. If several
                // match, the last one returned is shown.
                query.whereEqualTo("messageId", Integer.parseInt(objectId));
                query.findInBackground(new FindCallback<AppMessage>() {
                    public void done(final List<AppMessage> objects, ParseException e) {
                        if (e == null) {
                            if (objects != null && objects.size() > 0) {
                                final AppMessage message = objects.get(objects.size() - 1);

                                // This local dialog shadows the progress-dialog field, so inside
                                // this callback dialog means the popup.
                                final Dialog dialog = new Dialog(MessageActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.message_dialog_layout);

                                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                                TextView messageDateTextView = (TextView) dialog.findViewById(R.id.messageDateTextView);
                                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });

                                messageDateTextView.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(message.getStartDate()));
                                titleTextView.setText(message.getTitle());
                                messageTextView.setText(message.getMessage());

                                // The key is "MESSAGE_READ" plus the message id, such as
                                // "MESSAGE_READ42" for id 42. The adapter reads and sets the same
                                // key.
                                if (!MobiTaxiUtil.getBooleanPreference(MessageActivity.this, "MESSAGE_READ" + message.getMessageId(), false)) {
                                    // save read message
                                    ReadMessage readMessage = new ReadMessage();
                                    // Anyone may read the record, and there is no public write
                                    // access.
                                    ParseACL acl = new ParseACL();
                                    acl.setPublicReadAccess(true);
                                    acl.setPublicWriteAccess(false);
                                    readMessage.setACL(acl);

                                    readMessage.setUserId(userId);
                                    readMessage.setMessageId(message.getMessageId());
                                    readMessage.setReadDate(new Date());
                                    readMessage.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // The title is unbolded either way, but the message
                                            // counts as read on this device only once the server
                                            // has the record, so a failed save is tried again.
                                            if (e == null) {
                                                MobiTaxiUtil.setBooleanPreference(MessageActivity.this, "MESSAGE_READ" + message.getMessageId(), true);
                                            }
                                            ((TextView)view.findViewById(R.id.titleTextView)).setTypeface(Typeface.DEFAULT);
                                        }
                                    });
                                }
                                dialog.show();
                            } else {
                                Toast.makeText(MessageActivity.this, "No message to display", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(MessageActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        Date date = new Date();
        ParseQuery<AppMessage> query = AppMessage.getQuery();
        // No user filter is applied, so every message not archived is listed.
        query.whereEqualTo("archived", false);
        query.orderByDescending("startDate");
        query.findInBackground(new FindCallback<AppMessage>() {
            public void done(List<AppMessage> objects, ParseException e) {
                if (e == null) {
                    // An empty result and a failed query both show the empty-list text.
                    if (objects != null && objects.size() > 0) {
                        // Built with the application context, while rows read preferences through
                        // MessageActivity.this.
                        MessageListAdapter listAdapter = new MessageListAdapter(getApplicationContext(), objects);
                        messageListView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                    } else {
                        emptyListTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyListTextView.setVisibility(View.VISIBLE);
                }

                // Closed after any result, whether the query succeeded or not.
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        } else if (id == R.id.action_write_message) {
            startActivity(new Intent(MessageActivity.this, ComposeMessageActivity.class));
        }

        // Every item is reported as handled.
        return true;
    }

    class MessageListAdapter extends ArrayAdapter<AppMessage> {

        private Context context;
        private List<AppMessage> list;

        public MessageListAdapter(Context context, List<AppMessage> list) {
            // ArrayAdapter gets no items, so getCount and getView use the list field.
            super(context, R.layout.message_layout);
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // A fresh row is inflated on every call, so a new server check starts each time an
            // unflagged row is drawn.
            View rowView = inflater.inflate(R.layout.message_layout, parent, false);
            TextView messageDateTextView = (TextView) rowView.findViewById(R.id.messageDateTextView);
            final TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
            TextView objectIdTextView = (TextView) rowView.findViewById(R.id.objectIdTextView);

            Date startDate = list.get(position).getStartDate();
            String title = list.get(position).getTitle();
            final int objectId = list.get(position).getMessageId();

            messageDateTextView.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(startDate));
            titleTextView.setText(title);

            // Once the flag is set, rows skip the server check entirely. The title is made bold
            // only when the server has no ReadMessage for this user and message.
            if (!MobiTaxiUtil.getBooleanPreference(MessageActivity.this, "MESSAGE_READ" + objectId, false)) {
                ParseQuery<ReadMessage> query = ReadMessage.getQuery();
                query.whereEqualTo("userId", userId);
                query.whereEqualTo("messageId", objectId);

                query.findInBackground(new FindCallback<ReadMessage>() {
                    public void done(List<ReadMessage> objects, ParseException e) {
                        // On a failed query nothing changes, and the title keeps its inflated
                        // style.
                        if (e == null) {
                            if (objects != null && objects.size() > 0) {
                                MobiTaxiUtil.setBooleanPreference(MessageActivity.this, "MESSAGE_READ" + objectId, true);
                            } else {
                                // set unread message to bold
                                titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                        }
                    }
                });
            }

            // Stored as text so the click handler can read it back and parse it with parseInt.
            objectIdTextView.setText("" + objectId);

            return rowView;
        }
    }
}
