package com.parse.mobitaxi;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu of the main screens. It lists the screens that are reached from here only; the
 * order list and the tariff and car option entries follow the current mode. Tapping an entry
 * opens its screen and closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View containerView;
    private ListView drawerListView;
    private MenuListView menuAdapter;

    /**
     * Implemented by the screens that hold this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        menuAdapter = new MenuListView(getActivity(), getData());
        drawerListView = (ListView) layout.findViewById(R.id.drawerListView);
        drawerListView.setAdapter(menuAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuAdapter.onItemClick(parent, view, position, id);
                // Closed at once: the opened screen covers the drawer anyway.
                if (mDrawerLayout != null && containerView != null) {
                    mDrawerLayout.closeDrawer(containerView, false);
                }
            }
        });

        return layout;
    }

    /**
     * The entries: in taxi mode the driver's orders, tariff and car options, otherwise the
     * passenger's orders.
     */
    private List<Information> getData() {
        String mode = MobiTaxiUtil.getMode(getActivity());
        boolean taxiMode = mode != null && mode.equals("TAXI_MODE");

        List<Information> data = new ArrayList<Information>();
        data.add(new Information(getString(R.string.drawer_profile),
                android.R.drawable.ic_menu_edit, SettingsActivity.class));
        if (taxiMode) {
            data.add(new Information(getString(R.string.drawer_my_orders),
                    android.R.drawable.ic_menu_agenda, DriverOrdersActivity2.class));
            data.add(new Information(getString(R.string.drawer_tariff),
                    android.R.drawable.ic_menu_sort_by_size, DriverTariffActivity.class));
            data.add(new Information(getString(R.string.drawer_car_options),
                    android.R.drawable.ic_menu_manage, CarOptionsActivity.class));
        } else {
            data.add(new Information(getString(R.string.drawer_my_orders),
                    android.R.drawable.ic_menu_agenda, PassengerOrdersActivity.class));
        }
        data.add(new Information(getString(R.string.drawer_safety),
                android.R.drawable.ic_lock_lock, SafetyControlMainActivity.class));
        data.add(new Information(getString(R.string.drawer_messages),
                android.R.drawable.ic_dialog_email, MessageActivity.class));
        data.add(new Information(getString(R.string.drawer_offers),
                android.R.drawable.btn_star_big_on, OfferActivity.class));
        data.add(new Information(getString(R.string.drawer_invited_users),
                android.R.drawable.ic_menu_myplaces, InvitedUsersActivity.class));
        data.add(new Information(getString(R.string.drawer_change_mode),
                android.R.drawable.ic_menu_rotate, ModeSelectActivity.class));
        return data;
    }

    /**
     * Binds the drawer to the screen's toolbar: the toolbar's navigation button opens and closes
     * it. fragmentId is the id of this fragment's view in the screen's layout.
     */
    public void setUp(Activity activity, int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = activity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }
}
