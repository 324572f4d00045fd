/*
 * Drives a Bluetooth device-picker screen: it loads the saved power-meter setup, builds a scan
 * list that leaves out devices already stored, runs a timed scan, and turns the user's checked
 * list items into entries in DeviceManager's static device records. onRequestCancelled does the
 * setup and may start the first scan once a MonitorClient is bound and connected. reset reruns
 * startScan on a swipe, and refresh commits the selection when the scan button is pressed.
 * onDeviceItemClicked keeps the checked items to one device, or to power meters on different crank
 * sides, which is what refresh accepts. view is cast to DeviceScanView throughout, so it must be
 * that class or null.
 */
package app.device.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galmetix.app.gearconfig.R;

import app.bike.sensor.DeviceConfigStore;
import app.ble.profile.DeviceSession;
import app.ble.profile.MonitorClient;
import app.ble.profile.ScanCallback2;
import app.devices.DeviceManager;
import app.devices.DeviceManager.DeviceInfo;
import app.devices.DeviceManager.FlightDeviceInfo;
import app.devices.DeviceManager.OtherPowerDeviceInfo;
import app.devices.DeviceManager.PowerDeviceInfo;
import app.scan.DeviceListAdapter;
import app.scan.DeviceScanList;
import app.scan.StringIds;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanPresenter implements DeviceScanListener, DeviceSession.SessionListener {

    /**
     * Service filter handed to the DeviceSession in startScan; the list built in
     * onRequestCancelled is given its own, wider UUID set.
     */
    public final short[] scanUuids = new short[]{(short) 0x180d};
    public Fragment fragment;
    public HostPresenter view;
    public DeviceScanList scanController;
    public DeviceListAdapter deviceAdapter;
    public DataSetObserver adapterObserver;
    /**
     * Run once and cleared by onRequestFinished, after its posted copy is removed from the
     * fragment's view.
     */
    public Runnable pendingRetry;
    /**
     * Holds the config read from SharedPreferences; savedDeviceConfig points at the same object
     * once onRequestCancelled has run.
     */
    public final DeviceConfigStore deviceConfigStore;
    public DeviceConfigStore.DeviceConfig savedDeviceConfig;
    /**
     * Created lazily by startScan with this presenter as session listener, then reused across
     * rescans.
     */
    public DeviceSession bleScanClient;
    /**
     * Assigned in onRequestCancelled; startScan and onRequestFinished call it without a null
     * check, so that method must run first.
     */
    public MonitorClient bleManager;

    /**
     * Only deviceConfigStore is created here; the scan list, adapter, clients and config are
     * filled in later by onRequestCancelled and startScan.
     */
    public DeviceScanPresenter(Fragment fragment, HostPresenter view) {
        this.fragment = null;
        this.view = null;
        this.scanController = null;
        this.deviceAdapter = null;
        this.adapterObserver = null;
        this.savedDeviceConfig = null;
        this.bleScanClient = null;
        this.pendingRetry = null;
        this.bleManager = null;
        this.deviceConfigStore = new DeviceConfigStore();
        this.fragment = fragment;
        this.view = view;
    }

    /**
     * Runs when the user confirms the already-added dialog for a power meter. crankSide 1 writes
     * the item into OtherPowerDeviceInfo, paired with PowerDeviceInfo.antennaId, and then gives
     * PowerDeviceInfo the item's device number as its pairing id; crankSide 0 does the mirror
     * image. Example: crankSide 1 with device number 57 makes PowerDeviceInfo.prantId "57".
     */
    @Override
    public void handleEvent(DeviceListAdapter.DeviceItem scanItem) {
        int crankSide = scanItem.crankSide;
        if (crankSide != -1) {
            if (crankSide != 0) {
                if (crankSide == 1) {
                    saveDeviceSelection(scanItem, DeviceManager.PowerDeviceInfo.antennaId);
                    DeviceManager.PowerDeviceInfo.prantId = Integer.valueOf(scanItem.deviceNumber).toString();
                    // Leaves the picker by popping the fragment back stack, but only when there is
                    // an entry to pop.
                    if (fragment.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                    return;
                }
            } else {
                saveDeviceSelectionForScan(scanItem, DeviceManager.OtherPowerDeviceInfo.antennaId);
                DeviceManager.OtherPowerDeviceInfo.prantId = Integer.valueOf(scanItem.deviceNumber).toString();
                if (fragment.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    return;
                }
                return;
            }
        }
        // Reached for crankSide -1 and for any value other than 0 or 1, which get the connect
        // error toast and save nothing.
        HostPresenter hostPresenter = view;
        if (hostPresenter != null) {
            String message = fragment.getActivity().getString(R.string.device_scan_no_connect_error);
            ((DeviceScanView) hostPresenter).showToast(message);
        }
    }

    /**
     * Records the item as the OtherPowerDeviceInfo entry: name, MAC and the caller's pairing id,
     * which refresh passes as null for a meter added alone. The shared Bluetooth scan is stopped
     * when a manager exists.
     */
    public final void saveDeviceSelection(DeviceListAdapter.DeviceItem scanItem, String deviceTypeId) {
        OtherPowerDeviceInfo.deviceName = scanItem.name;
        OtherPowerDeviceInfo.deviceMac = scanItem.address;
        OtherPowerDeviceInfo.prantId = deviceTypeId;

        if (DeviceManager.getInstance().getBluetoothManager() != null)
            DeviceManager.getInstance().getBluetoothManager().stopScan();
    }

    /**
     * Commits the checked items when the scan button is pressed. Exactly one checked item is saved
     * according to its description. Exactly two are accepted only when both share a description
     * and that description is the power-meter one. Zero, three or more, or two with different
     * descriptions give the connect error toast. Example: a heart-rate monitor plus a power meter
     * is two items with different descriptions, so nothing is saved.
     */
    @Override
    public void refresh() {
        DeviceScanList list = scanController;
        if (list != null && deviceAdapter != null) {
            List<DeviceListAdapter.DeviceItem> selectedScanItems = list.getSelectedCheckBoxDevices();
            // Entered for every count except exactly one; the single-item case is the else branch
            // further down.
            if (selectedScanItems == null || selectedScanItems.size() <= 0 || selectedScanItems.size() >= 2) {
                // The null and size checks come first, so get(0) and get(1) are reached only with
                // exactly two items.
                if (selectedScanItems == null || selectedScanItems.size() != 2 ||
                        !selectedScanItems.get(0).description.equals(selectedScanItems.get(1).description)) {
                    HostPresenter hostPresenter = view;
                    if (hostPresenter != null) {
                        String message = fragment.getActivity().getString(R.string.device_scan_no_connect_error);
                        ((DeviceScanView) hostPresenter).showToast(message);
                    }
                } else {
                    DeviceListAdapter.DeviceItem firstScanItem = selectedScanItems.get(0);
                    DeviceListAdapter.DeviceItem secondScanItem = selectedScanItems.get(1);
                    // Each side stores the other's device number as its pairing id. Example: first
                    // item crankSide 0 with number 12, second item crankSide 1 with number 34,
                    // gives PowerDeviceInfo.prantId "34" and OtherPowerDeviceInfo.prantId "12".
                    // onDeviceItemClicked unchecks a second meter on the same side, so a pair normally
                    // covers both sides.
                    if (firstScanItem.description.equals("Cycling Powermeter")) {
                        // A side value other than 0 or 1 saves nothing for that item, yet the
                        // other item is still saved and the back stack is still popped.
                        if (firstScanItem.crankSide == 0)
                            saveDeviceSelectionForScan(firstScanItem, Integer.valueOf(secondScanItem.deviceNumber).toString());
                        else if (firstScanItem.crankSide == 1)
                            saveDeviceSelection(firstScanItem, Integer.valueOf(secondScanItem.deviceNumber).toString());

                        if (secondScanItem.crankSide == 0)
                            saveDeviceSelectionForScan(secondScanItem, Integer.valueOf(firstScanItem.deviceNumber).toString());
                        else if (secondScanItem.crankSide == 1)
                            saveDeviceSelection(secondScanItem, Integer.valueOf(firstScanItem.deviceNumber).toString());

                        if (fragment.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                    } else {
                        HostPresenter hostPresenter = view;
                        if (hostPresenter != null) {
                            String message = fragment.getActivity().getString(R.string.device_scan_no_connect_error);
                            ((DeviceScanView) hostPresenter).showToast(message);
                        }
                    }
                }
            } else {
                DeviceListAdapter.DeviceItem scanItem = (DeviceListAdapter.DeviceItem) selectedScanItems.get(0);
                int crankSide = scanItem.crankSide;
                // c encodes the description: 0 power meter, 1 heart-rate monitor (the initial
                // value, as its case sets nothing), 2 smart trainer, 3 unknown device, 65535
                // anything else. Matching uses the exact literal text of description.
                char c = 1;
                switch (scanItem.description) {
                    case "Smart Trainer":
                        c = 2;
                        break;
                    case "Cycling Powermeter":
                        c = 0;
                        break;
                    case "Heartrate Monitor":
                        break;
                    case "Unknown Device":
                        c = 3;
                        break;
                    default:
                        c = 65535;
                        break;
                }
                if (c != 0) {
                    if (c != 1) {
                        if (c != 2) {
                            // Codes 3 and 65535 both show the unknown-device toast, then fall
                            // through to the back-stack pop at the end.
                            if (c != 3) {
                                HostPresenter hostPresenter = view;
                                if (hostPresenter != null) {
                                    String message = fragment.getActivity().getString(R.string.device_scan_no_connect_unknown);
                                    ((DeviceScanView) hostPresenter).showToast(message);
                                }
                            } else {
                                HostPresenter hostPresenter = view;
                                if (hostPresenter != null) {
                                    String message = fragment.getActivity().getString(R.string.device_scan_no_connect_unknown);
                                    ((DeviceScanView) hostPresenter).showToast(message);
                                }
                            }
                        } else {
                            // Smart trainers are stored in FlightDeviceInfo; no pairing id is
                            // involved.
                            FlightDeviceInfo.deviceMac = scanItem.address;
                            FlightDeviceInfo.deviceName = scanItem.name;
                            if (DeviceManager.getInstance().getBluetoothManager() != null)
                                DeviceManager.getInstance().getBluetoothManager().stopScan();
                        }
                    } else {
                        // Heart-rate monitors are stored in DeviceInfo.
                        DeviceInfo.deviceName = scanItem.name;
                        DeviceInfo.deviceMac = scanItem.address;
                        if (DeviceManager.getInstance().getBluetoothManager() != null)
                            DeviceManager.getInstance().getBluetoothManager().stopScan();
                    }
                } else if (crankSide == 1) {
                    String str = PowerDeviceInfo.deviceMac;
                    if (str != null) {
                        HostPresenter hostPresenter = view;
                        if (hostPresenter != null) {
                            ((DeviceScanView) hostPresenter).showAlreadyAddedDialog(scanItem);
                        }
                        return;
                    } else {
                        // Saved with a null pairing id because no partner meter was chosen.
                        saveDeviceSelection(scanItem, null);
                    }
                } else if (crankSide == 0) {
                    String str = OtherPowerDeviceInfo.deviceMac;
                    if (str != null) {
                        HostPresenter hostPresenter = view;
                        if (hostPresenter != null) {
                            ((DeviceScanView) hostPresenter).showAlreadyAddedDialog(scanItem);
                        }
                        return;
                    } else {
                        saveDeviceSelectionForScan(scanItem, null);
                    }
                } else if (crankSide == 255) {
                    HostPresenter hostPresenter = view;
                    if (hostPresenter != null) {
                        String message = fragment.getActivity().getString(R.string.device_scan_no_connect_error);
                        ((DeviceScanView) hostPresenter).showToast(message);
                    }
                }
                // Every single-item branch that does not return ends here, including the toast
                // branches, so the picker closes even when nothing was saved.
                if (fragment.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
        } else {
            // No scan list or adapter exists yet; onRequestCancelled builds them.
            HostPresenter hostPresenter = view;
            if (hostPresenter != null) {
                String message = fragment.getActivity().getString(R.string.device_scan_no_connect_error);
                ((DeviceScanView) hostPresenter).showToast(message);
            }
        }
    }

    /**
     * Restarts discovery from an empty list. It stops any scan running on bleManager, empties the
     * scan list and its pending item, then configures and starts the DeviceSession. The swipe
     * spinner is turned on, and a delayed task turns it off after 3000 ms.
     */
    public final void startScan() {
        // bleManager must already have been set by onRequestCancelled; there is no null check
        // here.
        if (bleManager.isScanning()) bleManager.stopScan();
        if (bleScanClient == null) {
            bleScanClient = new DeviceSession(this);
        }
        // Registered once. onRequestFinished nulls adapterObserver so the next startScan registers
        // it again. Clearing ListView choices on every change leaves selection state to
        // DeviceItem.checked, which onDeviceItemClicked manages.
        if (view != null && adapterObserver == null) {
            adapterObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    HostPresenter hostPresenter = view;
                    int count = deviceAdapter.getCount();
                    DeviceScanView deviceScanView = (DeviceScanView) hostPresenter;
                    if (count > 0 && deviceScanView != null) {
                        ListView listView = deviceScanView.deviceListView;
                        if (listView != null) {
                            listView.clearChoices();
                        }
                    }
                }
            };
            deviceAdapter.registerDataSetObserver(adapterObserver);
        }
        // Clearing the adapter and pendingItem drops results and the clicked item of any earlier
        // scan before new results arrive.
        DeviceScanList deviceScanList = scanController;
        if (deviceScanList != null) {
            ArrayAdapter<DeviceListAdapter.DeviceItem> arrayAdapter = deviceScanList.deviceAdapter;
            if (arrayAdapter != null) {
                arrayAdapter.clear();
                deviceScanList.deviceAdapter.notifyDataSetChanged();
            }
            deviceScanList.pendingItem = null;
        }
        bleScanClient.setLogger(scanController);
        bleScanClient.setFilterUuids(scanUuids);
        bleScanClient.setSelectClosest(false);
        // The session gets a -65 floor, while the list was given -95 in onRequestCancelled.
        bleScanClient.setMinimumRSSI(-65);
        // 3000 is the same figure as the delay that stops the spinner below.
        bleScanClient.setTimeOut(3000);
        bleScanClient.startScan(fragment.getActivity(), bleManager, null);

        DeviceSession deviceSession = bleScanClient;
        // Set after startScan on the session's sensorMonitor, with 2000 ms.
        deviceSession.sensorMonitor.setTimeoutMs(2000);
        HostPresenter hostPresenter = view;
        if (hostPresenter != null) {
            SwipeRefreshLayout swipeRefreshLayout = ((DeviceScanView) hostPresenter).swipeRefresh;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        // new Handler() binds to the calling thread's Looper, so startScan must run on a thread
        // that has one. The task only hides the spinner and does not stop the scan.
        final Handler returnHome = new Handler();
        returnHome.postDelayed(new Runnable() {
            public void run() {
                HostPresenter hostPresenter = view;
                if (hostPresenter != null) {
                    SwipeRefreshLayout swipeRefreshLayout = ((DeviceScanView) hostPresenter).swipeRefresh;
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }, 3000);
    }

    /**
     * Drops the fragment and view references; branches that check view for null then do nothing.
     */
    @Override
    public void onRequestStarted() {
        this.fragment = null;
        this.view = null;
    }

    /**
     * Tears down a scan: it stops the manager's scan and the session, detaches the adapter
     * observer and runs any pending retry once.
     */
    @Override
    public void onRequestFinished() {

        if (bleManager.isScanning()) {
            bleManager.stopScan();
        }

        if (bleScanClient != null)
            bleScanClient.stop(false);

        if (view != null && adapterObserver != null) {
            // unregisterDataSetObserver throws IllegalStateException when the observer is not
            // registered; that case is ignored so the rest of teardown still runs.
            try {
                deviceAdapter.unregisterDataSetObserver(adapterObserver);
            } catch (IllegalStateException e) {
            }
            // Nulling it lets the next startScan register a fresh observer.
            adapterObserver = null;
        }

        // The retry is removed from the view's queue and run immediately, so it runs here once
        // rather than again later.
        if (fragment.getView() != null && pendingRetry != null) {
            fragment.getView().removeCallbacks(pendingRetry);
            pendingRetry.run();
            pendingRetry = null;
        }
    }

    /**
     * Sets up the screen in this order: title and action bar, the saved power-meter config, a scan
     * list built once, then startScan through scanStarter when a Bluetooth client is ready.
     */
    @Override
    public void onRequestCancelled() {
        HostPresenter hostPresenter = view;
        if (hostPresenter != null) {
            DeviceScanView deviceScanView = (DeviceScanView) hostPresenter;
            deviceScanView.updateTitle();

            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            // false makes setActionBarState enable the home and up display.
            Boolean su = false;
            if (fragment != null && actionBar != null) {
                ((DeviceScanView) view).setActionBarState(su, actionBar);
            }
        }
        DeviceConfigStore deviceConfigStore = this.deviceConfigStore;
        Context context = fragment.getActivity();
        // The config object is created once and then reloaded from preferences on each call.
        if (deviceConfigStore.config == null) {
            deviceConfigStore.config = new DeviceConfigStore.DeviceConfig();
        }

        SharedPreferences preferences = null;
        // Mode 0 is Context.MODE_PRIVATE. PWR keys fill the device fields and PWROTHER keys fill
        // the otherDevice fields; missing strings read as null, and missing ANT ids and PWRPAIRID
        // read as 0.
        if (context != null) preferences = context.getSharedPreferences("precision_config", 0);
        deviceConfigStore.config.deviceMac = preferences.getString("PWRDEVMAC", null);
        deviceConfigStore.config.deviceName = preferences.getString("PWRDEVNAME", null);
        deviceConfigStore.config.deviceSerial = preferences.getString("PWRDEVSN", null);
        deviceConfigStore.config.deviceFirmware = preferences.getString("PWRDEVFW", null);
        deviceConfigStore.config.deviceBluetooth = preferences.getString("PWRDEVBL", null);
        deviceConfigStore.config.deviceSd = preferences.getString("PWRDEVSD", null);
        deviceConfigStore.config.deviceModel = preferences.getString("PWRDEVMODL", null);
        deviceConfigStore.config.deviceAntId = preferences.getLong("PWRDEVANT", 0);

        deviceConfigStore.config.otherDeviceMac = preferences.getString("PWROTHERDEVMAC", null);
        deviceConfigStore.config.otherDeviceName = preferences.getString("PWROTHERDEVNAME", null);
        deviceConfigStore.config.otherDeviceSerial = preferences.getString("PWROTHERDEVSN", null);
        deviceConfigStore.config.otherDeviceFirmware = preferences.getString("PWROTHERDEVFW", null);
        deviceConfigStore.config.otherDeviceBluetooth = preferences.getString("PWROTHERDEVBL", null);
        deviceConfigStore.config.otherDeviceSd = preferences.getString("PWROTHERDEVSD", null);
        deviceConfigStore.config.otherDeviceModel = preferences.getString("PWROTHERDEVMODL", null);
        deviceConfigStore.config.otherDeviceAntId = preferences.getLong("PWROTHERDEVANT", 0);
        deviceConfigStore.config.pairId = preferences.getLong("PWRPAIRID", 0);

        // savedDeviceConfig shares this object, so scanStarter reads the values just loaded.
        savedDeviceConfig = deviceConfigStore.config;

        // Built only on the first call with a view; later calls reuse the list and the exclusions
        // computed from the device records at that time.
        if (scanController == null && view != null) {
            scanController = new DeviceScanList(fragment.getActivity());
            scanController.setMinimumRSSI(-95);
            scanController.setManufacturerData(new String[]{"2ebe1234-20f5-ec8e-374e-fc1900003c16"});
            short[] uuids = new short[]{(short) 0x180d, (short) 0x1818};
            scanController.setUuids(uuids);
            ListView listView = ((DeviceScanView) view).deviceListView;
            if (listView != null) {
                listView.setAdapter(scanController.deviceAdapter);
            }
            // Each stored record adds its MAC to macAddrs. Example: only PowerDeviceInfo.deviceMac
            // set to A gives macAddrs [A] and sides [NONDRIVE]. With OtherPowerDeviceInfo set to B
            // as well, both blocks run, giving macAddrs [A, B, B, A] and CYCLINGPOWERMETER listed
            // twice.
            ArrayList<ScanCallback2.DeviceType> excludedTypes = new ArrayList<>();
            ArrayList<ScanCallback2.DriveMode> sides = new ArrayList<>();
            ArrayList<String> macAddrs = new ArrayList<>();
            String str = PowerDeviceInfo.deviceMac;
            if (str != null) {
                macAddrs.add(str);
                str = OtherPowerDeviceInfo.deviceMac;
                if (str != null) {
                    macAddrs.add(str);
                    excludedTypes.add(ScanCallback2.DeviceType.CYCLINGPOWERMETER);
                } else {
                    sides.add(ScanCallback2.DriveMode.NONDRIVE);
                }
            }
            // Mirror block: OtherPowerDeviceInfo set on its own adds DRIVE to sides.
            str = OtherPowerDeviceInfo.deviceMac;
            if (str != null) {
                macAddrs.add(str);
                str = PowerDeviceInfo.deviceMac;
                if (str != null) {
                    macAddrs.add(str);
                    excludedTypes.add(ScanCallback2.DeviceType.CYCLINGPOWERMETER);
                } else {
                    sides.add(ScanCallback2.DriveMode.DRIVE);
                }
            }
            if (DeviceInfo.deviceMac != null) {
                excludedTypes.add(ScanCallback2.DeviceType.HEARTRATEMONITOR);
                macAddrs.add(DeviceInfo.deviceMac);
            }
            if (FlightDeviceInfo.deviceMac != null) {
                excludedTypes.add(ScanCallback2.DeviceType.STACTRAINER);
                macAddrs.add(FlightDeviceInfo.deviceMac);
            }
            scanController.setExcludedDeviceTypes(excludedTypes);
            scanController.setMACAddresses(macAddrs);
            scanController.setSides(sides);
            // deviceAdapter is taken from the list, which is the adapter the ListView shows and
            // startScan observes.
            deviceAdapter = scanController.deviceAdapter;
        }

        // Clears MonitorClient.pendingAction whether or not it scans, so a starter queued there is
        // removed once it has run.
        final Runnable scanStarter = new Runnable() {
            public void run() {
                // Scan only when no ANT id is stored for either side
                if (savedDeviceConfig.deviceAntId == 0 && savedDeviceConfig.otherDeviceAntId == 0) {
                    startScan();
                }
                MonitorClient.pendingAction = null;
            }
        };

        // The manager from DeviceManager is tried first. Only when it is missing, unbound or
        // disconnected is the starter queued in MonitorClient.pendingAction and
        // MonitorClient.getInstance used instead.
        this.bleManager = DeviceManager.getInstance().getBluetoothManager();
        boolean scanStart = this.bleManager != null && this.bleManager.isBound() && this.bleManager.isConnected();
        if (scanStart) {
            scanStarter.run();
        } else {
            MonitorClient.pendingAction = scanStarter;
            Context applicationContext = fragment.getActivity().getApplicationContext();
            this.bleManager = MonitorClient.getInstance(applicationContext);
            // If the fallback client is not yet bound and connected, the starter stays in
            // pendingAction and no scan starts here.
            scanStart = this.bleManager.isBound() && this.bleManager.isConnected();
            if (scanStart) scanStarter.run();
        }
    }

    /**
     * Swipe-to-refresh entry; it rescans without rebuilding the list or reloading the config.
     */
    @Override
    public void reset() {
        startScan();
    }

    /**
     * Mirror of saveDeviceSelection that writes the PowerDeviceInfo record; refresh and
     * handleEvent store crankSide 0 items here.
     */
    public final void saveDeviceSelectionForScan(DeviceListAdapter.DeviceItem scanItem, String deviceTypeId) {
        PowerDeviceInfo.deviceName = scanItem.name;
        PowerDeviceInfo.deviceMac = scanItem.address;
        PowerDeviceInfo.prantId = deviceTypeId;

        if (DeviceManager.getInstance().getBluetoothManager() != null)
            DeviceManager.getInstance().getBluetoothManager().stopScan();
    }

    /**
     * Toggles the clicked item's checked flag after unchecking items it cannot be combined with. A
     * clicked power meter unchecks non-power-meter items and any other meter on its own side; any
     * other device unchecks everything else. Example: meter L on side 0 is checked and meter R on
     * side 1 is clicked, so L stays and R becomes checked, a valid pair for refresh. Clicking a
     * heart-rate monitor instead unchecks L.
     */
    @Override
    public void onDeviceItemClicked(int position, int checkedItemCount) {
        DeviceScanList deviceScanList = scanController;
        if (deviceScanList != null && deviceAdapter != null) {
            DeviceListAdapter.DeviceItem clickedItem = deviceScanList.getItemAtPosition(position);
            scanController.pendingItem = clickedItem;

            // When the lookup gives null, nothing is toggled, but deviceAdapter is still notified.
            if (scanController.pendingItem != null) {
                ArrayList<DeviceListAdapter.DeviceItem> items = scanController.getItems();
                if (items != null) {
                    ArrayList<DeviceListAdapter.DeviceItem> selectedItems = new ArrayList<>();
                    for(DeviceListAdapter.DeviceItem pdi : items) {
					    if (pdi.checked) {
                            selectedItems.add(pdi);
                        }
                    }
                    // The power-meter test compares the item's description with the StringIds text
                    // from the list's context.
                    if (scanController.getContext().getString(StringIds.scan_item_power_meter_desc).equals(scanController.pendingItem.description)) {
                        for(DeviceListAdapter.DeviceItem pdi : selectedItems) {
					        if (!scanController.getContext().getString(StringIds.scan_item_power_meter_desc).equals(pdi.description)) {
						        pdi.checked = false;
					        }
					        // A different address on the same side is a second meter for that
					        // side, so the clicked side keeps at most the clicked meter checked.
					        if (pdi.crankSide == scanController.pendingItem.crankSide && !pdi.address.equals(scanController.pendingItem.address)) {
                                pdi.checked = false;
                            }
					    }
                    } else {
                        for(DeviceListAdapter.DeviceItem pdi : selectedItems) {
                            if (!pdi.address.equals(scanController.pendingItem.address)) {
						        pdi.checked = false;
					        }
					    }
                    }
                }
			    // The loops above skip the clicked item by address, so clicking an already checked
			    // item just unchecks it.
			    scanController.pendingItem.checked = !scanController.pendingItem.checked;
			    scanController.deviceAdapter.notifyDataSetChanged();
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }
}
