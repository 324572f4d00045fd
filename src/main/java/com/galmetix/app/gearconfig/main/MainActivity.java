package com.galmetix.app.gearconfig.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.permissions.NavigationItemListener;
import app.permissions.PermissionRationaleListener;
import app.devices.DeviceManager;
import app.device.ui.DeviceListFragment;
import app.power.settings.ui.PowerSettingsPresenter;
import app.signin.SignInFragment;
import app.ui.more.MoreFragment;
import app.support.web.SupportWebFragment;
import app.workout.controls.WorkoutFragment;
import app.user.profile.UserProfileStore;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hosts three bottom-navigation tabs, each kept in the content frame under a fixed tag from
 * fragTags.
 */
public class MainActivity extends AppCompatActivity implements PermissionRationaleListener, EasyPermissions.PermissionCallbacks {
    public boolean resumed = false;
    public BottomNavigationView bottomNavigation;
    public boolean pendingSwitch = false;
    /**
     * Holds a tab chosen while not resumed. unsetTab (-1) means none is waiting.
     */
    public int currentTab = unsetTab;
    public static int unsetTab = -1;
    public final static SparseArray<String> fragTags = new SparseArray();

    // Static initialiser mapping navigation item ids to fragment tags
    static {
        // The nav_more tag is shared with SignInFragment, so signing in and out swaps the fragment
        // under the same tag.
        fragTags.put(R.id.nav_device, "DEV_FRAG");
        fragTags.put(R.id.nav_workout, "WORKOUT_FRAG");
        fragTags.put(R.id.nav_more, "MORE_FRAG");
    } // END static initialiser

    // onCreate triggered when the activity is asked to do creation.
    // Initialises analytics, registers with the workout model, sets the
    // view and sets up the navigation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this);

        // This reference is cleared again in onDestroy.
        WorkoutRetainModel.getInstance().activity = this;
        DeviceManager.getInstance().activity = this;

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNavigation = findViewById(R.id.main_nav);
        initNavigation();

    } // END onCreate

    // This does a tab switch to the fragment belonging to the selected
    // nav bar item; before the activity is resumed the switch is only
    // remembered and done later
    public final boolean switchTab(int newTab) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Ensure that the app is fully resumed already before switching
        if (!resumed || newTab == unsetTab) {
            currentTab = newTab;
            if (currentTab != unsetTab) {
                pendingSwitch = true;
            }
            return false;
        }

        if (currentTab != unsetTab) {
            currentTab = unsetTab;
        }

        pendingSwitch = false;

        while (fragmentManager.getBackStackEntryCount() > 0) {
            try {
                fragmentManager.popBackStackImmediate();
            }
            catch (IllegalStateException exception) {
                final FragmentManager manager = fragmentManager;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        manager.executePendingTransactions();
                    }
                });
            }
        }

        bottomNavigation.setItemBackgroundResource(R.color.colorPrimaryDark);

        switch (newTab) {
            case R.id.nav_device:
                // An existing fragment of the right type under the tag is kept, so reselecting a
                // tab does not rebuild it.
                if (!(fragmentManager.findFragmentByTag(fragTags.get(newTab)) instanceof DeviceListFragment)) {
                    replaceFragment(new DeviceListFragment(), fragTags.get(newTab));
                }
                return true;
            case R.id.nav_more:
                if (!(fragmentManager.findFragmentByTag(fragTags.get(newTab)) instanceof MoreFragment)) {
                    replaceFragment(new MoreFragment(), fragTags.get(newTab));
                }
                return true;
            case R.id.nav_workout:
                if (!(fragmentManager.findFragmentByTag(fragTags.get(newTab)) instanceof WorkoutFragment)) {
                    replaceFragment(new WorkoutFragment(), fragTags.get(newTab));
                }
                return true;
        }
        // Only the three known ids count as switched; any other id returns false.
        return false;
    } // END switchTab

    // Puts the given fragment into the content frame under the given
    // tag and commits the transaction
    public final void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.commit();
    }

    // Initialises the navigation bar which involves hiding the
    // bar if there is no user or setting it to a visible and
    // clickable if there is a user signed in
    public final void initNavigation() {
        // Whether a user token exists decides between the signed-in layout and the sign-in screen.
        if (UserProfileStore.getUserToken(this) != null) {
            UserProfileStore.loadProfile(this);

            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(View.VISIBLE);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            // The listener is attached after this selection, so the initial selection does not go
            // through NavigationItemListener.
            bottomNavigation.setSelectedItemId(R.id.nav_device);
            // A new DeviceListFragment is put in only when nothing is found under the device tag,
            // so an existing one is kept.
            if (fragmentManager.findFragmentByTag(fragTags.get(R.id.nav_device)) == null) {
                replaceFragment(new DeviceListFragment(), fragTags.get(R.id.nav_device));
            }
            bottomNavigation.setOnNavigationItemSelectedListener(new NavigationItemListener(this));
        }
        // Logged out
        else {
            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(View.GONE);
            }

            Fragment mainFragment = getSupportFragmentManager().findFragmentByTag(fragTags.get(R.id.nav_more));

            // An existing SignInFragment under the tag is reused rather than replaced by a new
            // instance.
            if (!(mainFragment instanceof SignInFragment)) {
                mainFragment = new SignInFragment();
            }

            replaceFragment(mainFragment, fragTags.get(R.id.nav_more));
        }
    } // END initNavigation

    // Marks the activity as no longer resumed
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    // Called after onResume, it marks the activity as resumed and performs
    // a pending tab switch
    @Override
    public void onPostResume() {
        super.onPostResume();
        // The flag is set here, after onResume has completed, and cleared in onPause. switchTab
        // therefore runs its transactions only between these two points.
        resumed = true;

        if (pendingSwitch) {
            switchTab(currentTab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // This activity is asked to destroy itself, so it clears the references
    // held by the device manager and the workout model
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the singletons' references so they do not keep the destroyed activity.
        DeviceManager.getInstance().activity = null;
        WorkoutRetainModel.getInstance().activity = null;
    }

    // Results for request codes not handled elsewhere show the SignIn
    // fragment and are passed on to it
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the low 16 bits are compared, since requests started from fragments carry extra
        // bits above them. Results with the three listed codes are left to other handlers.
        if ((requestCode & 0xFFFF) != 16705 &&
                (requestCode & 0xFFFF) != PowerSettingsPresenter.REQUEST_CODE &&
                (requestCode & 0xFFFF) != 16061) {

            Fragment moreFragment = getSupportFragmentManager().findFragmentByTag(fragTags.get(R.id.nav_more));
            if (!(moreFragment instanceof SignInFragment)) {
                moreFragment = new SignInFragment();
            }
            replaceFragment(moreFragment, fragTags.get(R.id.nav_more));

            // The result goes to this instance right after replaceFragment, whether it was reused
            // or newly created.
            moreFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Passes the given text on to the support action bar, if there is one
    @Override
    public void onPermissionDenied(String s) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(s);
        }
    }

    // Passes the call on to the support action bar, if there is one
    @Override
    public void onRationaleRequested() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        if (i == 4100 || i == 16061) {
            list.toString();
        }
    }

    // Passes the permission results on to the permission helper
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        new StringBuilder().append("onRequestPermissionsResult: ")
                .append(requestCode).append(" Grant results: ").append(grantResults)
                .toString();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new Object[]{this});
    }

    @Override
    public void onSaveInstanceState(Bundle bundle, PersistableBundle pBundle) {
        super.onSaveInstanceState(bundle, pBundle);
    }

    // Back button handling is left to the back press helper
    @Override
    public void onBackPressed() {
        BackPressHelper.handle();
    }

    // Goes back in the visible web fragment's web view if it can,
    // otherwise pops the fragment back stack
    @Override
    public boolean onSupportNavigateUp() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // When the back stack is empty there is nothing to go back through here, so the call falls to super.
        if (fragmentManager.getBackStackEntryCount() > 0) {

            Fragment webFragment = fragmentManager.findFragmentByTag("FTMRFAQ");
            // Only the fragment under the "FTMRFAQ" tag gets browser-style back navigation, and
            // only while visible.
            if (webFragment instanceof SupportWebFragment) {
                if (webFragment.isVisible()) {
                    WebView webView = ((SupportWebFragment) webFragment).webView;
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }

            fragmentManager.popBackStackImmediate();
            return true;
        }

        return super.onSupportNavigateUp();
    }

}
