package app.ui.more;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

import app.util.PacketCodec;

import app.bike.sensor.WorkoutUnitPrefs;
import app.account.ui.profile.EditProfileFragment;
import app.devices.TimedDispatcher;
import app.find.ui.FindDeviceFragment;
import app.fit.files.FitManagerFragment;
import app.support.web.SupportWebFragment;
import app.user.profile.UserProfileStore;

/**
 * Presenter implementation responsible for interacting with screen and fragment instances
 * for the More menu as well as business logic. This class listens for updates from the
 * screen display and fragment, which in turn, can update the view on the screen as needed.
 */
public class MorePresenter implements MoreView
{
    public MoreScreen screen = null;
    public Fragment fragment = null;
    /**
     * Stays null until onRequestCancelled first runs; until then item clicks are ignored.
     */
    public MoreListAdapter adapter = null;

    /**
     * Constructor that initializes some of the fields.
     * @param fragment - an instance of MoreFragment that instantiated this screen.
     * @param screen - screen instance to work with
     */
    public MorePresenter(Fragment fragment, MoreScreen screen)
    {
        this.fragment = fragment;
        this.screen = screen;
    }


    // start MoreView implementation

    @Override
    public void onSignOut()
    {
        // Without an attached activity nothing is cleared, neither storage nor the dispatchers.
        if (this.fragment != null && this.fragment.getActivity() != null)
        {
            // Delete profile data from local storage
            UserProfileStore.savePreference(this.fragment.getActivity(), "SportsUserPreference", "UserToken", null);

            // Reset local cache for profile
            UserProfileStore.resetProfile();

            // Deletes the profile values from preferences
            SharedPreferences.Editor editor = PacketCodec.getEditor(this.fragment.getActivity());
            if (editor != null)
            {
                // Remove all of the values
                editor.remove("NAME");
                editor.remove("GENDER");
                editor.remove("AGE");
                editor.remove("WEIGHT");
                editor.remove("WUNIT");
                // commit, unlike apply, writes synchronously, so the removals are on disk before
                // the drawer is rebuilt below.
                editor.commit();
            }

            // All four TimedDispatcher schedules are cancelled on sign-out.
            TimedDispatcher.cancelQuaternary();
            TimedDispatcher.cancelSecondary();
            TimedDispatcher.cancelTertiary();
            TimedDispatcher.cancelPrimary();

            // Update the drawer menu display
            if (this.fragment.getActivity() instanceof MainActivity)
            {
                ((MainActivity) this.fragment.getActivity()).initNavigation();
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        if (this.adapter != null)
        {
            // index is the list position. The adapter holds menuItems in array order and skips
            // null entries, so position and array index agree only while no entry is null.
            MoreListAdapter.MoreItem item = this.adapter.getItem(index);
            // Titles, not positions, choose the action below.
            if (item != null)
            {
                // Profile item was selected
                if (MoreView.menuItems[0].equals(item.title) == true)
                {
                    // Display profile fragment
                    if (this.fragment != null)
                    {
                        EditProfileFragment newFragment = new EditProfileFragment();
                        FragmentManager fragmentManager = this.fragment.getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // add, not replace: the More view stays underneath, and Back pops the
                        // tagged entry to return to it.
                        fragmentTransaction.add(R.id.content_frame, newFragment, "FTMRPROFILE");
                        fragmentTransaction.addToBackStack("FTMRPROFILE");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
                // History item was selected
                else if (MoreView.menuItems[1].equals(item.title) == true)
                {
                    // Display fit file manager fragment
                    if (this.fragment != null)
                    {
                        FitManagerFragment newFragment = new FitManagerFragment();
                        FragmentManager fragmentManager = this.fragment.getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.content_frame, newFragment, "FTMRWRHIST");
                        fragmentTransaction.addToBackStack("FTMRWRHIST");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
                else if (MoreView.menuItems[2].equals(item.title) == true)
                {
                    // Display unit selection dialog
                    if (this.screen != null)
                    {
                        ((MoreScreenImpl)this.screen).showUnitPopup();
                    }
                }
                else if (MoreView.menuItems[3].equals(item.title) == true)
                {
                    // Display find fragment
                    if (this.fragment != null)
                    {
                        FindDeviceFragment newFragment = new FindDeviceFragment();
                        FragmentManager fragmentManager = this.fragment.getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.content_frame, newFragment, "FTMRFIND");
                        fragmentTransaction.addToBackStack("FTMRFIND");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
                else if (MoreView.menuItems[4].equals(item.title) == true)
                {
                    // Display fragment with web view
                    if (this.fragment != null)
                    {
                        SupportWebFragment newFragment = new SupportWebFragment();
                        FragmentManager fragmentManager = this.fragment.getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.content_frame, newFragment, "FTMRFAQ");
                        fragmentTransaction.addToBackStack("FTMRFAQ");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
                else if (MoreView.menuItems[5].equals(item.title) == true)
                {
                    // Start an intent to launch views in chrome browser
                    if (this.fragment != null && this.fragment.getActivity() != null)
                    {
                        // Tries Chrome's URL scheme first. If no activity resolves it, the same
                        // page is opened as a plain https link in whatever app handles it.
                        Uri uri = Uri.parse("googlechrome://navigate?url=https://vendor.example/legal-policies/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        PackageManager manager = this.fragment.getActivity().getPackageManager();
                        if (intent.resolveActivity(manager) == null)
                        {
                            // Chrome launcher is not available, launch without chrome then
                            intent.setData(Uri.parse("https://vendor.example/legal-policies/"));
                        }
                        this.fragment.getActivity().startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onUnitSelected(int newUnitSelected)
    {
        if (this.fragment != null && this.fragment.getActivity() != null)
        {
            // Get a handle to data storage
            WorkoutUnitPrefs session = WorkoutUnitPrefs.getInstance(this.fragment.getActivity());

            // Persist session value
            SharedPreferences preferences = session.prefs;
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                // The key stored is the picker value, a key of WorkoutUnitPrefs.unitNames. apply
                // updates the in-memory preferences at once and writes to disk later.
                editor.putInt("unitVal", newUnitSelected);
                editor.apply();
            }

            // The toast names the unit through WorkoutUnitPrefs.unitNames, with "Metric (km)" as the
            // fallback when the key has no entry.
            if (this.screen != null)
            {
                // Update the unit value held by the screen
                ((MoreScreenImpl)this.screen).setUnitValue(session.getUnit());

                // Unit name
                String newUnitName = WorkoutUnitPrefs.unitNames.get(session.getUnit()) != null ? WorkoutUnitPrefs.unitNames.get(session.getUnit()) : "Metric (km)";
                String confirmedText = this.fragment.getResources().getString(R.string.more_unit_confirmed_toast, newUnitName);
                ((MoreScreenImpl)this.screen).displayToastMessage(this.fragment.getActivity(), confirmedText);
            }
        }
    }

    // end MoreView implementation


    // start RequestCallbacks implementation

    @Override
    public void onRequestStarted()
    {
        // Reset the references for screen and fragment
        this.screen = null;
        // Called from the fragment's onDestroy. Each method here checks these fields except
        // onRequestCancelled, which dereferences fragment directly.
        this.fragment = null;
    }

    @Override
    public void onRequestFinished()
    {

    }

    @Override
    public void onRequestCancelled()
    {
        // Requires a non-null fragment with an attached activity. A new adapter is built on every
        // call, so repeated resumes never duplicate items.
        this.adapter = new MoreListAdapter(this.fragment.getActivity(), R.id.more_list_view, LayoutInflater.from(this.fragment.getActivity()));

        // Init data object for list and put to adapter
        for (String menuItem : MoreView.menuItems)
        {
            if (menuItem != null)
            {
                MoreListAdapter.MoreItem item = new MoreListAdapter.MoreItem();
                item.title = menuItem;
                this.adapter.add(item);
            }
        }

        if (this.screen != null)
        {
            // Update the toolbar title
            ((MoreScreenImpl)this.screen).updateToolbarTitle();

            // Assumes the host activity is an AppCompatActivity; any other host makes this cast
            // throw.
            AppCompatActivity host = (AppCompatActivity)this.fragment.getActivity();
            ActionBar actionBar = host.getSupportActionBar();
            if (this.fragment != null && actionBar != null)
            {
                ((MoreScreenImpl)this.screen).applyToolbarVisibility(true, actionBar);
            }

            // Assign data adapter to the list view
            ((MoreScreenImpl)this.screen).setAdapter(this.adapter);

            // Set the unit value
            if (this.fragment != null && this.fragment.getActivity() != null)
            {
                // Get the current unit value
                WorkoutUnitPrefs session = WorkoutUnitPrefs.getInstance(this.fragment.getActivity());
                ((MoreScreenImpl)this.screen).setUnitValue(session.getUnit());
            }

            // Set the app version text
            String appVersion = null;
            PackageInfo info = null;
            try
            {
                if (this.fragment != null && this.fragment.getActivity() != null && this.fragment.getActivity().getPackageManager() != null)
                {
                    // Flag 0 requests only basic package info, which is all versionName needs.
                    info = this.fragment.getActivity().getPackageManager().getPackageInfo(this.fragment.getActivity().getPackageName(), 0);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            if (info != null)
            {
                appVersion = info.versionName;
            }
            else
            {
                // Shown when the package lookup failed or could not run without an activity.
                appVersion = "Unknown";
            }
            ((MoreScreenImpl)this.screen).setAppVersion(appVersion);
        }
    }

    // end RequestCallbacks implementation
}
