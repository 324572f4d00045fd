/*
 * Runs the pairing settings screen. It starts device searches on the shared connection, writes
 * chosen pairings to preferences, sends them to the connected device, and reports progress, search
 * end and save results through the pairing view. The fragment forwards its resume, pause and
 * destroy events to the three request callbacks, while the spinner state calls back into
 * onSearchStopped, stopPairing and onSaveResult as device data arrives. Those callbacks set
 * fragment, ui and spinnerState to null, so each method checks them before use. The connection
 * flags running, pendingCallback and flushPending are set in a fixed order around each search and
 * each save.
 */
package ant.pair;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PacketCodec;
import app.device.DeviceBundle;
import app.devices.DeviceManager;
import app.motion.device.PageCodec;
import app.ble.profile.DeviceSession2;
import app.ble.profile.PendingFlushRunnable;
import app.util.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class AntSettingsPresenter implements AntSettingsView {

    /**
     * Set once by attachHost; saveSettings reaches the preferences context and the spinner values
     * through it.
     */
    public AntScanHost host = null;
    public Fragment fragment = null;

    public AntUi ui = null;
    public DeviceSession2 scanner = null;
    public AntSpinnerState spinnerState = null;
    public DeviceBundle controller = null;

    /**
     * Timeout task from the latest saveSettings call; it hides the progress indicator.
     */
    public Runnable stopTask = null;
    /**
     * Created on the constructing thread, so the delayed timeout runs on that thread's looper.
     */
    public Handler handler = new Handler();

    /**
     * The fragment supplies every reference here; host stays null until attachHost is called.
     */
    public AntSettingsPresenter(Fragment fragment, AntUi ui, AntSpinnerState spinnerState, DeviceSession2 scanner, DeviceBundle controller) {
        this.fragment = fragment;
        this.ui = ui;
        this.spinnerState = spinnerState;
        this.scanner = scanner;
        this.controller = controller;
    }

    @Override
    public void onSearchStopped() {
        // Hides the search progress; the toast needs the fragment for its text, so it is skipped
        // once onRequestStarted has cleared the fragment.
        if (ui != null) {
            ((AntPairFragment) ui).hideProgress();
            if (fragment != null)
                Toast.makeText(((AntPairFragment) ui).rootView.getContext(), fragment.getString(R.string.ant_search_stop_msg), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void stopPairing() {
        // Stops the session and selects pairing mode 2, whereas saveSettings ends with running
        // true and mode 1; the spinner state calls this when a status arrives while sportiiiiPair
        // is set.
        if (controller != null) {
            DeviceSession2 connection = controller.connection;
            connection.running = false;
            connection.setPairingMode(2);
        }
    }

    @Override
    public void attachHost(AntScanHost host) {
        // Later calls are ignored, so the first host stays for the presenter's lifetime.
        if (this.host == null)
            this.host = host;
    }

    @Override
    public void saveSettings() {
        //save to preferences
        if (host != null) {
            // Values come from the host fragment's spinner state rather than this presenter's
            // field, so saving still reads them after onRequestFinished has cleared spinnerState.
            SharedPreferences.Editor ANTPrefs = PacketCodec.getEditor(((AntSettingsFragment) host).getHostActivity());
            if (ANTPrefs != null) {

                ANTPrefs.putString("PAIRSPORTIIII", ((AntSettingsFragment) host).spinnerState.sportiiiiPair);

                ANTPrefs.putString("PAIRRSC", ((AntSettingsFragment) host).spinnerState.rscPair);
                ANTPrefs.putString("PAIRCS", ((AntSettingsFragment) host).spinnerState.csPair);
                ANTPrefs.putString("PAIRCC", ((AntSettingsFragment) host).spinnerState.ccPair);
                ANTPrefs.putString("PAIRCSC", ((AntSettingsFragment) host).spinnerState.cscPair);
                ANTPrefs.putString("PAIRCP", ((AntSettingsFragment) host).spinnerState.cpPair);


                ANTPrefs.putString("WHEEL", ((AntSettingsFragment) host).spinnerState.wheelCircumference);
                ANTPrefs.putString("FOOTCAL", ((AntSettingsFragment) host).spinnerState.footCalibration);

                // commit writes synchronously, so the values are stored before the pairings are
                // sent below.
                ANTPrefs.commit();
            }
        }

        if (controller != null) {
            // Registers the spinner state so the status the device returns reaches onDataChanged,
            // which turns it into a save result.
            scanner.addListener(spinnerState);
            DeviceSession2 connection = controller.connection;
            // The search callback is dropped and the old pairings are cleared, so only the set
            // sent below remains.
            connection.pendingCallback = null;
            connection.clearPairings();
            // each profile is selected before its paired device is added
            controller.connection.selectProfile(100);
            // Codes 100 and 16 are the two prefixes the spinner state sorts into the sportiiii
            // list, so both are selected before that pair; each later code matches the pair that
            // follows it (124 rsc, 123 cs, 122 cc, 121 csc, 11 cp).
            controller.connection.selectProfile(16);
            // Pairs are read from controller.info; a null pair leaves its profile selected with no
            // device added.
            String sportiiiiPair = controller.info.sportiiiiPair;
            if (sportiiiiPair != null) {
                controller.connection.pairDevice(sportiiiiPair);
            }
            controller.connection.selectProfile(124);
            String rscPair = controller.info.rscPair;
            if (rscPair != null) {
                controller.connection.pairDevice(rscPair);
            }
            controller.connection.selectProfile(123);
            String csPair = controller.info.csPair;
            if (csPair != null) {
                controller.connection.pairDevice(csPair);
            }
            controller.connection.selectProfile(122);
            String ccPair = controller.info.ccPair;
            if (ccPair != null) {
                controller.connection.pairDevice(ccPair);
            }
            controller.connection.selectProfile(121);
            String cscPair = controller.info.cscPair;
            if (cscPair != null) {
                controller.connection.pairDevice(cscPair);
            }
            controller.connection.selectProfile(11);
            String cpPair = controller.info.cpPair;
            if (cpPair != null) {
                controller.connection.pairDevice(cpPair);
            }
            DeviceSession2 session = controller.connection;
            // Running true with mode 1 starts pairing with the set just sent; stopPairing later
            // turns both back.
            session.running = true;
            session.setPairingMode(1);
        }

        if (ui != null) {
            ((AntPairFragment) ui).showProgress(fragment.getString(R.string.ant_save_msg));
            // The task checks ui when it runs, so it does nothing if the view was dropped during
            // the wait.
            stopTask = new Runnable() {
                @Override
                public void run() {
                    if (ui != null) {
                        ((AntPairFragment) ui).hideProgress();
                    }
                }
            };
        }
        // After 15000 ms (15 s), the indicator is hidden even when no save result has arrived to
        // hide it first.
        handler.postDelayed(stopTask, 15000L);
    }

    @Override
    public void setSportiiiiPair(String value) {
        // Stores the chosen device for this list; like the other setters, it does nothing once
        // onRequestFinished has cleared spinnerState.
        if (spinnerState != null)
            spinnerState.sportiiiiPair = value;
    }

    @Override
    public void setRscPair(String value) {
        if (spinnerState != null)
            spinnerState.rscPair = value;
    }

    @Override
    public void setCsPair(String value) {
        if (spinnerState != null)
            spinnerState.csPair = value;
    }

    @Override
    public void setCcPair(String value) {
        if (spinnerState != null)
            spinnerState.ccPair = value;
    }

    @Override
    public void setCscPair(String value) {
        if (spinnerState != null)
            spinnerState.cscPair = value;
    }

    @Override
    public void setCpPair(String value) {
        if (spinnerState != null)
            spinnerState.cpPair = value;
    }

    @Override
    public void onSaveResult(boolean result) {
        // Hides the save progress, then shows a dialog on failure or a toast on success; both are
        // skipped once onRequestStarted has dropped the fragment.
        if (ui != null) {
            ((AntPairFragment) ui).hideProgress();
            if (fragment != null) {
                if (!result) {
                    String title = fragment.getString(R.string.ant_dialog_title);
                    String message = fragment.getString(R.string.ant_save_error_msg);
                    // The themed context gives the dialog the app's custom dialog style.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(((AntPairFragment) ui).rootView.getContext(),
                            R.style.Dialog4iiiiCustom));
                    builder.setTitle(title).setMessage(message).setCancelable(true);
                    builder.show();
                } else {
                    Toast.makeText(((AntPairFragment) ui).rootView.getContext(), fragment.getString(R.string.ant_save_success_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void startSearch() {
        // Without a scanner there is nothing to register the listener on, so no search starts.
        if (scanner == null)
            return;
        if (controller != null) {
            // A disconnected device gets a message instead of a search, and no progress is shown.
            if (DeviceManager.DeviceInfo.state.equals("DISCONNECTED")) {
                if (ui != null)
                    MapBuilder.showMessage(((AntPairFragment) ui).rootView, R.string.viva_settings_viva_not_connected_msg, 0);
            } else {
                if (ui != null && fragment != null)
                    ((AntPairFragment) ui).showProgress(fragment.getString(R.string.ant_search_start_msg));
                // The spinner state listens for device data while the search runs.
                scanner.addListener(spinnerState);
                AntSpinnerState info = controller.info;
                if (info != null) {
                    DeviceSession2 connection = controller.connection;
                    if (connection != null) {
                        // The session is stopped and given the info state as its pending callback,
                        // which as a UuidListCallback can take the list of found ids.
                        connection.running = false;
                        connection.pendingCallback = info;
                        // the scan lists are prepared only once
                        if (!connection.flushPending) {
                            // Sends the request packet and empties both collections, creating them
                            // on first use; while flushPending stays true, a further search sends
                            // no new request and keeps the collected codes.
                            connection.sendPacket(PageCodec.buildRequestSmall());
                            if (connection.selectedCodes == null) {
                                connection.selectedCodes = new ArrayList<>();
                            }
                            if (connection.codeByName == null) {
                                connection.codeByName = new HashMap<>();
                            }
                            connection.selectedCodes.clear();
                            connection.codeByName.clear();
                            connection.flushPending = true;
                        }
                        // Every call posts a flush after 5000 ms (5 s), even when the setup above
                        // was skipped, so repeated searches queue several flushes.
                        new Handler().postDelayed(new PendingFlushRunnable(connection), 5000L);
                        // Returning here skips the search-stopped report below, which runs only
                        // when info or connection is missing.
                        return;
                    }
                }
                // The report goes to the presenter of the controller's source fragment, which is
                // newer than this one if the view has been rebuilt, because searchController
                // outlives each presenter.
                AntSettingsView hostPresenter = ((AntSettingsFragment) controller.source).presenter;
                if (hostPresenter != null) {
                    hostPresenter.onSearchStopped();
                }
            }
        }
    }

    @Override
    public void onRequestStarted() {
        // Called from onDestroy; with fragment and ui null, later callbacks and the save timeout
        // skip all view work.
        this.fragment = null;
        this.ui = null;
    }

    @Override
    public void onRequestFinished() {
        if (scanner != null) {
            // Called from onPause: stops listening, marks the scanner running, and clears
            // spinnerState, which also turns the setters into no-ops.
            scanner.removeListener(spinnerState);
            scanner.running = true;
        }
        this.spinnerState = null;
    }

    @Override
    public void onRequestCancelled() {
        // Called from onResume; the list refill needs the view, an action bar and a connected
        // device.
        if (ui != null) {
            ((AntPairFragment) ui).updateActionBarTitle();
            // The action bar is read only while the fragment still has an activity, which must be
            // an AppCompatActivity for this cast.
            androidx.appcompat.app.ActionBar mActionBar = (fragment != null && fragment.getActivity() != null) ? ((AppCompatActivity) fragment.getActivity()).getSupportActionBar() : null;
            if (fragment != null && mActionBar != null) {
                ((AntPairFragment) ui).setControlsEnabled(false, mActionBar);
                // The lists are refilled only while the device state is CONNECTED; otherwise they
                // keep their current entries.
                if (DeviceManager.DeviceInfo.state.equals("CONNECTED")) {
                    AntPairFragment pairUi = (AntPairFragment) ui;
                    // Uses the state the view was first given, which is the fragment's long-lived
                    // spinner state, not this presenter's field.
                    AntSpinnerState state = pairUi.settings;
                    if (state != null) {
                        // refill each list with the none item and the saved pairing, then select the last entry
                        String noneItem = ((Fragment) state.host).getString(R.string.ant_scan_none_item);
                        state.sportiiiiAdapter.clear();
                        state.sportiiiiAdapter.add(noneItem);
                        String sportiiiiPair = state.sportiiiiPair;
                        if (sportiiiiPair != null) {
                            state.sportiiiiAdapter.add(sportiiiiPair);
                        }
                        state.rscAdapter.clear();
                        state.rscAdapter.add(noneItem);
                        String rscPair = state.rscPair;
                        if (rscPair != null) {
                            state.rscAdapter.add(rscPair);
                        }
                        state.csAdapter.clear();
                        state.csAdapter.add(noneItem);
                        String csPair = state.csPair;
                        if (csPair != null) {
                            state.csAdapter.add(csPair);
                        }
                        state.ccAdapter.clear();
                        state.ccAdapter.add(noneItem);
                        String ccPair = state.ccPair;
                        if (ccPair != null) {
                            state.ccAdapter.add(ccPair);
                        }
                        state.cscAdapter.clear();
                        state.cscAdapter.add(noneItem);
                        String cscPair = state.cscPair;
                        if (cscPair != null) {
                            state.cscAdapter.add(cscPair);
                        }
                        state.cpAdapter.clear();
                        state.cpAdapter.add(noneItem);
                        String cpPair = state.cpPair;
                        if (cpPair != null) {
                            state.cpAdapter.add(cpPair);
                        }
                        // The last entry is the saved pair when there is one: with a saved pair a
                        // list holds 2 items and index 1 is chosen, and without one it holds only
                        // the none item and index 0 is chosen.
                        Spinner sportiiiiSpinner = (Spinner) pairUi.rootView.findViewById(R.id.ant_spinner_sportiiii);
                        if (sportiiiiSpinner != null) {
                            sportiiiiSpinner.setSelection(pairUi.settings.sportiiiiAdapter.getCount() - 1);
                        }
                        Spinner rscSpinner = (Spinner) pairUi.rootView.findViewById(R.id.ant_spinner_rsc);
                        if (rscSpinner != null) {
                            rscSpinner.setSelection(pairUi.settings.rscAdapter.getCount() - 1);
                        }
                        Spinner csSpinner = (Spinner) pairUi.rootView.findViewById(R.id.ant_spinner_cs);
                        if (csSpinner != null) {
                            csSpinner.setSelection(pairUi.settings.csAdapter.getCount() - 1);
                        }
                        Spinner ccSpinner = (Spinner) pairUi.rootView.findViewById(R.id.ant_spinner_cc);
                        if (ccSpinner != null) {
                            ccSpinner.setSelection(pairUi.settings.ccAdapter.getCount() - 1);
                        }
                        Spinner cscSpinner = (Spinner) pairUi.rootView.findViewById(R.id.ant_spinner_csc);
                        if (cscSpinner != null) {
                            cscSpinner.setSelection(pairUi.settings.cscAdapter.getCount() - 1);
                        }
                        Spinner cpSpinner = (Spinner) pairUi.rootView.findViewById(R.id.ant_spinner_cp);
                        if (cpSpinner != null) {
                            cpSpinner.setSelection(pairUi.settings.cpAdapter.getCount() - 1);
                        }
                    }
                    AntSpinnerState current = pairUi.settings;
                    if (current != null) {
                        // Redraws every list after the refills.
                        current.sportiiiiAdapter.notifyDataSetChanged();
                        current.rscAdapter.notifyDataSetChanged();
                        current.csAdapter.notifyDataSetChanged();
                        current.ccAdapter.notifyDataSetChanged();
                        current.cscAdapter.notifyDataSetChanged();
                        current.cpAdapter.notifyDataSetChanged();
                    }
                }
            }
            if (spinnerState != null) {
                // Re-registers the listener that onRequestFinished removed; this is skipped if
                // that call has already cleared spinnerState.
                scanner.addListener(spinnerState);
            }
        }
    }

}
