/*
 * Shows the signed-in user every Referral whose refId is that user's id or whose refUserId is the
 * user's phone number, as rows of invite date and formatted user id. onCreate shows the progress
 * dialog, then getUsersList builds two queries, joins them with OR and runs them in the
 * background. The callback installs the adapter and closes the dialog, and onDestroy closes it if
 * the screen goes first. The stored user id must parse as an int, and so must each row's user id.
 */
package com.parse.mobitaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.entity.Referral;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the referrals tied to the current user, newest first. A progress dialog stays up until the
 * query returns or the screen closes.
 */
public class InvitedUsersActivity extends AppCompatActivity {

    private ListView invitedUsersListView;
    private String userId;
    private InvitedUsersListAdapter arrayAdapter;
    /**
     * The adapter's getView overwrites these on every call, so they always hold the views of the
     * row drawn last.
     */
    private TextView invitedUserDateTextView;
    private TextView invitedUserIdTextView;
    private ProgressDialog progressDialog;
    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();

        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        // A query still running must not leave its progress dialog on a closed screen.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invited_users);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTracker = ((ParseApplication) this.getApplication()).getDefaultTracker();

        // The dialog is shown before the query starts, so it covers the whole load. It is created
        // here, so onDestroy can call isShowing without a null check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        invitedUsersListView = (ListView) findViewById(R.id.invitedUsersListView);
        // Must be set before getUsersList, which reads it to build the first query.
        userId = MobiTaxiUtil.getUserId(this);
        getUsersList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Every item is reported as handled, not only Home.
        return true;
    }

    private void getUsersList() {
        // Matches refId in both its stored form and its int-normalised form, so "007" gives
        // ["007", "7"]. For "7" both entries are equal, which whereContainedIn accepts. A
        // non-numeric id makes parseInt throw here.
        ParseQuery<Referral> query1 = Referral.getQuery();
        List<String> users = new ArrayList<>();
        users.add(userId);
        users.add(String.valueOf(Integer.parseInt(userId)));
        query1.whereContainedIn("refId", users);

        ParseQuery<Referral> query2 = Referral.getQuery();
        // Second branch: referrals whose refUserId is this device's phone number.
        query2.whereEqualTo("refUserId", MobiTaxiUtil.getPhoneNumber(this));

        List<ParseQuery<Referral>> listQueries = new ArrayList<ParseQuery<Referral>>();
        listQueries.add(query1);
        listQueries.add(query2);

        ParseQuery<Referral> query = ParseQuery.or(listQueries);
        // Newest first by server creation time.
        query.orderByDescending("createdAt");

        query.findInBackground(new FindCallback<Referral>() {
            @Override
            public void done(List<Referral> objects, ParseException e) {
                // On an error or a null result the list stays empty, but the dialog is still
                // closed below.
                if (e == null && objects != null) {
                    arrayAdapter = new InvitedUsersListAdapter(InvitedUsersActivity.this, objects);
                    invitedUsersListView.setAdapter(new InvitedUsersListAdapter(InvitedUsersActivity.this, objects));
                    arrayAdapter.notifyDataSetChanged();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
    }

    private class InvitedUsersListAdapter extends ArrayAdapter<Referral> {

        private Context context;
        private List<Referral> list;

        public InvitedUsersListAdapter(Context context, List<Referral> list) {
            // ArrayAdapter gets no items, so getCount and getView read the list field instead.
            super(context, R.layout.invited_user);
            this.list = list;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.invited_user, parent, false);

            invitedUserDateTextView = (TextView) rowView.findViewById(R.id.invitedUserDateTextView);
            invitedUserIdTextView = (TextView) rowView.findViewById(R.id.invitedUserIdTextView);
            Date invitedDate = list.get(position).getCreatedAt();
            String invitedUserId = list.get(position).getUserId();

            invitedUserDateTextView.setText(new SimpleDateFormat("dd.MM.yyyy").format(invitedDate));
            // getUserId must hold digits only, or parseInt throws while the row is drawn.
            invitedUserIdTextView.setText(MobiTaxiUtil.getFormattedUserId(Integer.parseInt(invitedUserId)));

            return rowView;
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
}
