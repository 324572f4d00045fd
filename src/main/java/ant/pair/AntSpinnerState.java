/*
 * Holds the device chosen for each sensor list and the six adapters that display them, and
 * receives both device data and lists of found ids. Found ids are sorted into lists by the name
 * prefix that PageCodec registers for each profile code. Device status values become either a save
 * result or a stop of pairing on the presenter of the host fragment. The fragment reads and writes
 * the pair and calibration strings when loading and saving preferences.
 */
package ant.pair;

import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import app.device.DeviceEvents;
import app.motion.device.PageCodec;
import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;
import app.ble.profile.UuidListCallback;

import java.util.ArrayList;

public class AntSpinnerState implements DataListener, UuidListCallback {

    /**
     * Device id chosen for each list, or null when none is paired.
     */
    public String sportiiiiPair = null;
    public String rscPair = null;
    public String csPair = null;
    public String ccPair = null;
    public String cscPair = null;
    public String cpPair = null;

    /**
     * Calibration strings loaded from and saved to preferences as text.
     */
    public String footCalibration = null;
    public String wheelCircumference = null;

    public DeviceEvents host = null;

    public ArrayAdapter<String> sportiiiiAdapter = null;
    public ArrayAdapter<String> rscAdapter = null;
    public ArrayAdapter<String> csAdapter = null;
    public ArrayAdapter<String> ccAdapter = null;
    public ArrayAdapter<String> cscAdapter = null;
    public ArrayAdapter<String> cpAdapter = null;

    /**
     * The source must be an AntSettingsFragment with an activity, because the adapters are built
     * on that activity; each list starts with the none item at index 0.
     */
    public AntSpinnerState(DeviceEvents source) {
        host = source;
        sportiiiiAdapter = new ArrayAdapter<>(((AntSettingsFragment) host).getHostActivity(), R.layout.ant_scan_adapter_list_item, new ArrayList());
        sportiiiiAdapter.add(((Fragment) host).getString(R.string.ant_scan_none_item));
        rscAdapter = new ArrayAdapter<>(((AntSettingsFragment) host).getHostActivity(), R.layout.ant_scan_adapter_list_item, new ArrayList());
        rscAdapter.add(((Fragment) host).getString(R.string.ant_scan_none_item));
        csAdapter = new ArrayAdapter<>(((AntSettingsFragment) host).getHostActivity(), R.layout.ant_scan_adapter_list_item, new ArrayList());
        csAdapter.add(((Fragment) host).getString(R.string.ant_scan_none_item));
        ccAdapter = new ArrayAdapter<>(((AntSettingsFragment) host).getHostActivity(), R.layout.ant_scan_adapter_list_item, new ArrayList());
        ccAdapter.add(((Fragment) host).getString(R.string.ant_scan_none_item));
        cscAdapter = new ArrayAdapter<>(((AntSettingsFragment) host).getHostActivity(), R.layout.ant_scan_adapter_list_item, new ArrayList());
        cscAdapter.add(((Fragment) host).getString(R.string.ant_scan_none_item));
        cpAdapter = new ArrayAdapter<>(((AntSettingsFragment) host).getHostActivity(), R.layout.ant_scan_adapter_list_item, new ArrayList());
        cpAdapter.add(((Fragment) host).getString(R.string.ant_scan_none_item));
    }

    @Override
    public void onDataChanged(DataSource dataSource) {

        // Only the wstatus key is handled; any other data change is ignored.
        if (dataSource.getKeys().contains("wstatus")) {
            // A status of -1 is ignored.
            if (dataSource.getInt("wstatus") == -1) {
            } else {
                // While a sportiiii pairing is set, a status stops pairing and clears that field,
                // so the next status is reported as a save result.
                if (sportiiiiPair != null) {
                    if (((AntSettingsFragment) host).presenter != null) {
                        ((AntSettingsFragment) host).presenter.stopPairing();
                    }
                    sportiiiiPair = null;
                } else {
                    if (host != null) {
                        dataSource.getInt("wstatus");
                        // Any status above 0 counts as saved: 1 gives the success toast, while 0,
                        // or a negative other than -1, gives the error dialog.
                        boolean saved = dataSource.getInt("wstatus") > 0;
                        if (((AntSettingsFragment) host).presenter != null) {
                            ((AntSettingsFragment) host).presenter.onSaveResult(saved);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onUuidsFound(ArrayList<String> uuids) {
        //stop search if still running
        if (((AntSettingsFragment) host).presenter != null) {
            ((AntSettingsFragment) host).presenter.onSearchStopped();
        }

        // Prefixes are looked up by the same profile codes that saveSettings selects.
        String rscPrefix = PageCodec.deviceNames.get(Integer.toString(124));
        String cscPrefix = PageCodec.deviceNames.get(Integer.toString(121));
        String ccPrefix = PageCodec.deviceNames.get(Integer.toString(122));
        String csPrefix = PageCodec.deviceNames.get(Integer.toString(123));

        String sportiiiiPrefix = PageCodec.deviceNames.get(Integer.toString(100));
        String vivaPrefix = PageCodec.deviceNames.get(Integer.toString(16));

        String cpPrefix = PageCodec.deviceNames.get(Integer.toString(11));

        // Each id goes to the first list whose prefix it starts with, checked in the order below;
        // an id matching no prefix is dropped.
        for (String uuid : uuids) {
            ArrayAdapter<String> currentAdapter = null;
            // Both the sportiiii and the viva prefix feed the sportiiii list.
            if (uuid.startsWith(sportiiiiPrefix) || uuid.startsWith(vivaPrefix)) {
                currentAdapter = sportiiiiAdapter;
            } else if (uuid.startsWith(rscPrefix)) {
                currentAdapter = rscAdapter;

            } else if (uuid.startsWith(cscPrefix)) {
                currentAdapter = cscAdapter;

            } else if (uuid.startsWith(ccPrefix)) {
                currentAdapter = ccAdapter;

            } else if (uuid.startsWith(csPrefix)) {
                currentAdapter = csAdapter;

            } else if (uuid.startsWith(cpPrefix)) {
                currentAdapter = cpAdapter;

            }

            // An id already in the list is not added again, so repeated results create no
            // duplicate entries.
            if (currentAdapter != null && currentAdapter.getPosition(uuid) < 0) {
                currentAdapter.add(uuid);
                currentAdapter.notifyDataSetChanged();
            }

        }
    }



}
