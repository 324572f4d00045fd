/*
 * Android fragment for the pairing settings screen. Each time its view is created, it builds a new
 * pairing view and a new presenter. It also loads saved pairings and calibration values from
 * preferences into a spinner state, which it keeps across view rebuilds, and returns the view that
 * the pairing fragment inflates. Resume, pause and destroy are forwarded to the presenter: resume
 * refills the device lists, pause detaches the spinner state from the scanner, and destroy drops
 * the presenter's view references. Before the first onCreateView, these forwarders do nothing
 * because presenter is still null.
 */
package ant.pair;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.util.PacketCodec;
import app.device.DeviceBundle;
import app.device.DeviceEvents;
import app.permissions.PermissionRationaleListener;
import app.devices.DeviceManager;

public class AntSettingsFragment extends Fragment implements DeviceEvents, AntScanHost {

    public AntUi ui = null;//ui
    public AntSettingsView presenter = null;//presenter
    public View rootView = null;

    /**
     * Created once and kept across view rebuilds, so device choices in the lists survive a
     * recreated view.
     */
    public AntSpinnerState spinnerState = null;
    public DeviceBundle searchController = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Once the layout is gone, the pairing view releases its view references.
        if (ui != null) {

            ((AntPairFragment) ui).releaseViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new pairing view is made on every call, and the presenter built below is new too,
        // while spinnerState and searchController are reused.
        ui = new AntPairFragment();
        if (this.getActivity() instanceof PermissionRationaleListener)
            ((AntPairFragment) ui).host = (PermissionRationaleListener) this.getActivity();

        if (spinnerState == null)
            spinnerState = new AntSpinnerState(this);
        if (searchController == null) {
            searchController = new DeviceBundle(this, spinnerState, DeviceManager.getInstance().getScanner().bleConnection);
        }

        // Saved values overwrite whatever the spinner state held, so a rebuilt view shows the
        // stored pairings; a missing pair key becomes null, meaning nothing is paired in that
        // list.
        SharedPreferences ANTPrefs = PacketCodec.getPreferences(this.getActivity());
        if (ANTPrefs != null) {

            spinnerState.sportiiiiPair = ANTPrefs.getString("PAIRSPORTIIII", null);

            spinnerState.rscPair = ANTPrefs.getString("PAIRRSC", null);
            spinnerState.csPair = ANTPrefs.getString("PAIRCS", null);
            spinnerState.ccPair = ANTPrefs.getString("PAIRCC", null);
            spinnerState.cscPair = ANTPrefs.getString("PAIRCSC", null);
            spinnerState.cpPair = ANTPrefs.getString("PAIRCP", null);


            // These defaults apply only when the key was never saved.
            spinnerState.wheelCircumference = ANTPrefs.getString("WHEEL", "2070");
            spinnerState.footCalibration = ANTPrefs.getString("FOOTCAL", "1.0");
        }


        presenter = new AntSettingsPresenter(this, ui, spinnerState, DeviceManager.getInstance().getScanner().bleConnection, searchController);
        // attachHost keeps only its first host, so saveSettings uses this fragment's activity and
        // spinner state.
        presenter.attachHost(this);
        ((AntPairFragment) ui).presenter = presenter;
        // the ui keeps the first spinner state it is given
        if (spinnerState != null && ((AntPairFragment) ui).settings == null)
            ((AntPairFragment) ui).settings = spinnerState;

        rootView = ((AntPairFragment) ui).createView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the device lists from the pairing view's state and re-registers the listener
        // with the scanner.
        if (presenter != null) {
            presenter.onRequestCancelled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the spinner state from the scanner and clears the presenter's reference to it.
        if (presenter != null) {
            presenter.onRequestFinished();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the presenter's fragment and view references, so late callbacks and the save
        // timeout skip all view work.
        if (presenter != null) {
            presenter.onRequestStarted();
        }
    }

    public Activity getHostActivity() {
        return super.getActivity();
    }

}
