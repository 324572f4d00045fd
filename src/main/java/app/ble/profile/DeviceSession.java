/*
 * Runs one timed BLE device-selection scan. startScan arms a BeaconFilter, an accelerometer-fed
 * ShakeDetector, a stop timer and a countdown tick on a Handler, then starts scanning on a
 * MonitorClient with this session as the callback. Each result batch goes to the filter first and
 * then to an optional logger. The filter fills tapCounts and deviceNames, and selectTappedDevice
 * picks the strongest entry. stop() tears all of this down; startScan runs it first, and it also
 * runs on selection and on timeout.
 */
package app.ble.profile;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceSession implements BeaconFilter.FilterListener, ShakeDetector.ShakeListener, ScanCallback2 {
	
	/**
	 * Scan length in ms; -1 means 15000.
	 */
	public int timeout = -1;
	public int tapCountLimit = -1;
	public int sensorMode = -1;
	public MonitorClient connection = null;
	public SessionListener listener = null;
	public BeaconFilter beaconFilter = null;
	public ShakeDetector sensorMonitor = null;

	public ScanCallback2 fallbackListener = null;
	/**
	 * Both are posted on handler and cancelled by stop(), which also nulls them so that
	 * CountdownTask stops reposting.
	 */
	public Runnable stopRunnable = null, countdownRunnable = null;
	public Handler handler = null;
	public HashMap<String, String> deviceNames = null;
	public HashMap<String, Integer> tapCounts = null;
	public String[] services = null;
	public String[] characteristics = null;
	public long startTime = 0L;
        /**
         * Time of the last countdown event; CountdownTask uses it to send at most one event per
         * 100 ms.
         */
        public long lastCountdownUpdate;
	/**
	 * Set from autoSelect at scan start; when true, the filter selects a device immediately
	 * instead of sending the names event.
	 */
	public boolean started = false;
	public boolean hasData = false;
	public boolean autoSelect = true;
	public int minRssi = -50;
	public short[] filterUuids = null;
	
	/**
	 * Shared payload map reused for every event; it is cleared before each use and stays null
	 * until startScan.
	 */
	public HashMap<String, Integer> countdownData = null;

	static final int STATE_SELECTED = 3;
	static final int STATE_STOPPED = 4;
	static final int STATE_COUNTDOWN = 5;
	static final int STATE_NAMES = 6;

	public DeviceSession(SessionListener sessionListener) {
		this.listener = sessionListener;
		this.minRssi = -50;
		this.autoSelect = true;
	}

	@Override
	public void onScanResults(ArrayList<ScanCallback2.ScanRecord> records) {
		if (beaconFilter != null) {
			beaconFilter.onScanResults(records);
		}
		// Any runtime failure in the logger, NullPointerException included, drops the logger so
		// later batches skip it; exceptions from the filter are not caught.
		try {
			if (fallbackListener != null) {
				fallbackListener.onScanResults(records);
			}
		} catch (NullPointerException e) {
			fallbackListener = null;
		} catch (RuntimeException e) {
			fallbackListener = null;
		}
	}

	public final void notifyListener(int event, HashMap<String, Integer> data) {
		// events are not forwarded to the listener
	}

	public final void selectTappedDevice() {
		if (tapCounts == null || tapCounts.size() == 0)
			return;
		String tapped = null;
		// Picks the highest value, starting from -1000; on equal values the first entry in
		// iteration order is kept.
		int avg = -1000;
		for (Map.Entry<String, Integer> entry : tapCounts.entrySet()) {
			String.format("tapped %s %d", entry.getKey(), entry.getValue());
			if (entry.getValue() > avg) {
				tapped = entry.getKey();
				avg = entry.getValue();
				String.format("    selected tap dev %s", entry.getKey());
			}
		}
		if (tapped != null) {
			// stop(false) ends scanning without the stopped event but leaves tapCounts,
			// deviceNames and countdownData in place for the payload.
			stop(false);
			countdownData.clear();
			// The payload holds the key with 1, overwritten by 2 when the stored name equals the
			// key; otherwise the name is added with 0, for example {"AA:BB": 1, "Band": 0}.
			countdownData.put(tapped, 1);
			if (tapped.equals(deviceNames.get(tapped))) {
				countdownData.put(tapped, 2);
			} else {
				countdownData.put(deviceNames.get(tapped), 0);
			}
			notifyListener(STATE_SELECTED, countdownData);
		}
	}

	
	public final void stop(boolean flag) {
		// Callbacks are removed before handler is nulled, because after that a pending stop or
		// countdown task could no longer be cancelled.
		if (handler != null && stopRunnable != null)
			handler.removeCallbacks(stopRunnable);
		if (handler != null && countdownRunnable != null)
			handler.removeCallbacks(countdownRunnable);
		stopRunnable = null;
		handler = null;
		countdownRunnable = null;
		if (connection != null) {
			connection.stopScan();
			// connection is reset and released, so a later startScan must pass a client again.
			connection.scanPeriod = -1;
			connection.scanToggle = false;
			connection = null;
		}
		services = null;
		if (beaconFilter != null) {
			// The filter's maps are dropped only while it is enabled; with rssiByDevice null and
			// enabled false, the filter ignores later results.
			if (beaconFilter.enabled) {
				if (beaconFilter.rssiByDevice != null) {
					beaconFilter.rssiByDevice.clear();
					beaconFilter.rssiByDevice = null;
				}
				if (beaconFilter.nameByDevice != null) {
					beaconFilter.nameByDevice.clear();
					beaconFilter.nameByDevice = null;
				}
			}
			beaconFilter.enabled = false;
			beaconFilter.found = false;
		}
		if (sensorMonitor != null) {
			if (sensorMonitor.sensor != null && sensorMonitor.sensorManager != null) {
				sensorMonitor.sensorManager.unregisterListener(sensorMonitor);
				sensorMonitor.sensorManager = null;
				sensorMonitor.sensor = null;
			}
			sensorMonitor.lastEventTime = 0L;
			sensorMonitor.lastTriggerTime = 0L;
			sensorMonitor.shaking = false;
			if (sensorMonitor.logging && sensorMonitor.logStream != null) {
				try {
					sensorMonitor.logStream.flush();
					sensorMonitor.logStream.close();
				} catch (IOException e) {
				}
				sensorMonitor.logStream = null;
			}
		}
		started = false;
		startTime = 0L;
		hasData = false;
		// StopTask passes true to send the stopped event; startScan and selectTappedDevice pass
		// false.
		if (flag) {
			notifyListener(STATE_STOPPED, null);
		}
	}

	/**
	 * Results go on to logger after the beacon filter has seen them.
	 */
	public void setLogger(ScanCallback2 logger) {
		fallbackListener = logger;
	}

	/**
	 * 16-bit service UUIDs of which the beacon filter wants one, sorted ascending.
	 */
	public void setFilterUuids(short[] uuids) {
		filterUuids = uuids;
	}

	/**
	 * With true the strongest device is picked as soon as one is found, without waiting for a
	 * shake.
	 */
	public void setSelectClosest(boolean selectClosest) {
		autoSelect = selectClosest;
	}

	public void setMinimumRSSI(int rssi) {
		minRssi = rssi;
	}

	public void setTimeOut(int timeoutMs) {
		timeout = timeoutMs;
	}

	/**
	 * Ends any earlier scan, then scans on client with the beacon filter set from names (all when
	 * null), the filter UUIDs and the minimum RSSI; the accelerometer feeds the shake detector,
	 * the countdown ticks, and the scan stops after timeout ms (15000 when -1).
	 */
	public final void startScan(Context context, MonitorClient client, String[] names) {
		// Stopping first cancels earlier timers, unregisters the sensor and ends an earlier scan
		// before fresh maps are made.
		stop(false);
		connection = client;
		tapCounts = new HashMap<>();
		deviceNames = new HashMap<>();
		countdownData = new HashMap<>();
		if (beaconFilter == null)
			beaconFilter = new BeaconFilter(this);
		beaconFilter.wildcardNames = names;
		beaconFilter.uuidFilter = filterUuids;
		beaconFilter.minRssi = minRssi;
		beaconFilter.rssiByDevice = new HashMap<>();
		beaconFilter.nameByDevice = new HashMap<>();
		beaconFilter.enabled = true;
		if (sensorMonitor == null)
			sensorMonitor = new ShakeDetector(this);
		// Without a sensor manager or an accelerometer the scan still runs, only without shake
		// input.
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		if (sensor != null) {
			sensorMonitor.sensorManager = sensorManager;
			sensorMonitor.sensor = sensor;
			sensorManager.registerListener(sensorMonitor, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		started = autoSelect;
		startTime = System.currentTimeMillis();
		// The no-argument Handler binds to the calling thread's Looper, so startScan must run on a
		// thread that has one.
		handler = new Handler();
		stopRunnable = new StopTask(this);
		handler.postDelayed(stopRunnable, (timeout == -1) ? 15000 : timeout);
		countdownRunnable = new CountdownTask(this);
		handler.post(countdownRunnable);
		connection.startScan(this, false);
	}

	public static interface SessionListener {
	}


}
