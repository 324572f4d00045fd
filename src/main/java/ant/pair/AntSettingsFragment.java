package ant.pair;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.base.prefs.PacketCodec;
import app.device.DeviceBundle;
import app.device.DeviceEvents;
import app.permissions.PermissionRationaleListener;
import app.devices.DeviceManager;

/**
 * Builds the spinner state, search controller and presenter for the pairing screen, and forwards
 * request callbacks to the presenter.
 */
public class AntSettingsFragment extends Fragment implements DeviceEvents, AntScanHost {

    public AntUi ui = null;//ui
    public AntSettingsView presenter = null;//presenter
    public View rootView = null;

    public AntSpinnerState spinnerState = null;
    public DeviceBundle searchController = null;

    /**
     * Drops the root view and releases the ui's views; the presenter, spinner state and controller
     * are kept.
     */
    @Override
    public void A() {
        p2 = true;
        this.rootView = null;
        if (ui != null) {

            ((AntPairFragment) ui).releaseViews();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ui = new AntPairFragment();
        if (this.j() instanceof PermissionRationaleListener)
            ((AntPairFragment) ui).rationaleListener = (PermissionRationaleListener) this.j();

        // Created only on the first pass, so the adapters and scan lists survive later view
        // creations.
        if (spinnerState == null)
            spinnerState = new AntSpinnerState(this);
        if (searchController == null) {
            searchController = new DeviceBundle(this, spinnerState, DeviceManager.getInstance().getScanner().session);
        }

        // Stored pairings overwrite the in-memory ones on every view creation. Unset keys read as
        // "2070" for WHEEL and "1.0" for FOOTCAL.
        SharedPreferences ANTPrefs = PacketCodec.getPreferences(this.j());
        if (ANTPrefs != null) {

            spinnerState.sportiiiiPair = ANTPrefs.getString("PAIRSPORTIIII", null);

            spinnerState.rscPair = ANTPrefs.getString("PAIRRSC", null);
            spinnerState.csPair = ANTPrefs.getString("PAIRCS", null);
            spinnerState.ccPair = ANTPrefs.getString("PAIRCC", null);
            spinnerState.cscPair = ANTPrefs.getString("PAIRCSC", null);
            spinnerState.cpPair = ANTPrefs.getString("PAIRCP", null);


            spinnerState.wheelCircumference = ANTPrefs.getString("WHEEL", "2070");
            spinnerState.footCalibration = ANTPrefs.getString("FOOTCAL", "1.0");
        }


        // A new presenter is built every time; the ui gets it but keeps its first spinner state.
        presenter = new AntSettingsPresenter(this, ui, spinnerState, DeviceManager.getInstance().getScanner().session, searchController);
        presenter.attachHost(this);
        ((AntPairFragment) ui).presenter = presenter;
        // the ui keeps the first spinner state it is given
        if (spinnerState != null && ((AntPairFragment) ui).spinnerState == null)
            ((AntPairFragment) ui).spinnerState = spinnerState;

        rootView = ((AntPairFragment) ui).createView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void a(Context activity) {
        super.a(activity);
    }

    @Override
    public void B() {
        p2 = true;
    }

    @Override
    public void C() {
        p2 = true;
    }

    @Override
    public void D() {
        p2 = true;
    }

    @Override
    public void E() {
        p2 = true;
        if (presenter != null) {
            presenter.onRequestCancelled();
        }
    }

    @Override
    public void F() {
        p2 = true;
        if (presenter != null) {
            presenter.onRequestFinished();
        }
    }

    @Override
    public void z() {
        p2 = true;
        if (presenter != null) {
            presenter.onRequestStarted();
        }
    }

    /**
     * Gives AntSpinnerState and the presenter an Activity for adapters and preferences.
     */
    public Activity getHostActivity() {
        return super.j();
    }

}
