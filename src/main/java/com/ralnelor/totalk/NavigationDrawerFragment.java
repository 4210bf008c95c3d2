/*
 * Fills a navigation drawer with a menu list built from string resources and adds a row of footer
 * links. The host activity must implement NavigationDrawerCallbacks: onAttach binds it, and
 * selectItem reports each chosen position to it. selectedPosition survives recreation through the
 * saved-instance bundle. The host must call setUp once its layout exists, because the drawer
 * layout, drawer view and toggle used for closing, menu and configuration handling are assigned
 * only there. Footer clicks all go through onClick, which closes the drawer and then opens a page,
 * dialog, share sheet or email.
 */
package com.ralnelor.totalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ralnelor.totalk.menu.MenuAdapter;
import com.ralnelor.totalk.menu.MenuItem2;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Saved under "selected_navigation_drawer_position" in onSaveInstanceState and restored in onCreate.
     */
    private int selectedPosition = 0;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, selections are stored but not
     * reported.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Assigned only by setUp; onOptionsItemSelected and onConfigurationChanged use it without a
     * null check, so setUp must run first.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View drawerView;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onDetach() {
        // After super.onDetach(), callbacks is cleared so later selectItem calls stop reaching the old
        // activity.
        super.onDetach();
        this.callbacks = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView = (ListView) view.findViewById(R.id.listView);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }

        });
        List<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        String[] names = getResources().getStringArray(R.array.nav_drawer_main);
        // Every slot of this array stays null, so each MenuItem2 gets a null icon paired with its
        // name.
        Drawable[] icons = new Drawable[names.length];
        for (int i = 0; i < names.length; i++) {
            menuItems.add(new MenuItem2(icons[i], names[i]));
        }
        MenuAdapter adapter = new MenuAdapter(getActivity(), drawerListView);
        adapter.setLayoutResId(R.layout.item_menu);
        adapter.setUnselectedColor(getResources().getColor(R.color.navigation_drawer_bg));
        // Selected and unselected rows use the same color resource, so a checked row is not set
        // apart by color.
        adapter.setSelectedColor(getResources().getColor(R.color.navigation_drawer_bg));
        adapter.setItems(menuItems);
        this.drawerListView.setAdapter(adapter);
        // Re-checks the row in selectedPosition, which onCreate may have restored from saved state
        // before this list existed.
        this.drawerListView.setItemChecked(selectedPosition, true);
        try {


            // The version name is read from the PackageManager; any failure is logged, and the
            // version text keeps its layout value.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            TextView softwareVersion = (TextView) view.findViewById(R.id.softwareVersion);
            softwareVersion.setText(pInfo.versionName);

        } catch (Exception e) {
            Logger.exception("FAKETIME:NavMenu", e.getMessage(), e);
        }
        view.findViewById(R.id.findUsOnFacebook).setOnClickListener(this);
        view.findViewById(R.id.googlePlayStore).setOnClickListener(this);
        view.findViewById(R.id.emailUs).setOnClickListener(this);
        view.findViewById(R.id.shareAppLink).setOnClickListener(this);
        view.findViewById(R.id.more).setOnClickListener(this);


        return view;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the interface.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Let this fragment take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The toggle gets the first chance at the item, which lets it handle the home button that
        // opens and closes the drawer; otherwise the default handling runs.
        return drawerToggle.onOptionsItemSelected(menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Select either the default item (0) or the last selected item.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // onCreate runs before onCreateView and setUp, so drawerListView and drawerLayout are
        // still null here, and only the callback set by onAttach receives the position.
        selectItem(selectedPosition);
    }

    /**
     * Called by the host activity once its layout is set: the drawer this fragment lives in, the
     * fragment's view inside it and the action bar toggle that opens and closes it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId is the id of this fragment's container in the activity layout; closeDrawer is
        // later given this view.
        this.drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the indicator match whether the drawer is currently open.
        drawerToggle.syncState();
    }

    void selectItem(int position) {
        selectedPosition = position;
        // Each step is null-checked because this also runs from onCreate, before the view and the
        // drawer exist.
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onClick(View v) {
        // Every click closes the drawer first, including clicks on ids that match no branch below.
        if (null != drawerLayout) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (v.getId() == R.id.findUsOnFacebook) {
            try {
                Intent facebookIntent;
                String facebookUrl = "https://www.facebook.com/SampleAppsLtd";
                try {
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
                } catch (PackageManager.NameNotFoundException e) {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                }

                startActivity(facebookIntent);
                return;
            } catch (Exception e) {
                Logger.exception("FAKETIME:NavMenu", "open facebook page", e);
            }
            return;
        }

        if (v.getId() == R.id.googlePlayStore) {
            // The dialog has only a neutral button, and cancelling runs the same action, so both
            // pressing the button and dismissing the dialog open the store page.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.reviews_title));
            alertDialog.setMessage(getString(R.string.reviews_content));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.nav_menu_reviews), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openGooglePlay();
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    openGooglePlay();
                }
            });

            alertDialog.show();
            return;
        }

        if (v.getId() == R.id.more) {
            openDeveloperPage();
            return;
        }

        if (v.getId() == R.id.shareAppLink) {
            try {
                // Sends the facebook_page string as plain text through ACTION_SEND with no
                // chooser; if no app handles it, the exception is logged.
                Intent fbintent = new Intent(Intent.ACTION_SEND);
                fbintent.setType("text/plain");
                fbintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.facebook_page));


                startActivity(fbintent);
                return;
            } catch (Exception e) {
                Logger.exception("FAKETIME:NavMenu", "share a link to facebook", e);
            }
            return;
        }

        // The emailUs branch assumes the host activity is MainActivity; any other host throws
        // ClassCastException at the cast.
        if (v.getId() == R.id.emailUs) {
            ((MainActivity) getActivity()).sendEmail("FakeTime Android", "");
            return;
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }


    void openGooglePlay() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent googlePlay = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(googlePlay);

        } catch (Exception e) {
            Logger.exception("FAKETIME:NavMenu", "open googleplay", e);
        }
    }

    void openDeveloperPage() {
        try {
            // Same flow as openGooglePlay, but with a store search query instead of a single
            // package.
            Uri uri = Uri.parse("market://search?q=pub:Sample&Apps&c=apps");
            Intent googlePlay = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(googlePlay);
        } catch (Exception e) {
            Logger.exception("FAKETIME:NavMenu", "open googleplay", e);
        }
    }


    /**
     * The host activity implements this and receives the position of each selected menu row.
     */
    public static interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }
}
