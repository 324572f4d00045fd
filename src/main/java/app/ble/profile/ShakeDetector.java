package app.ble.profile;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Detects phone shaking
 */
public class ShakeDetector implements SensorEventListener {
    /* Tag for logging */
    public static final String TAG = ShakeDetector.class.getSimpleName();
    /* Threshold in meters per second squared individual axis must exceed to trigger shaking */
    public float threshold;
    // Time of the last sensor axis reading
    public long lastEventTime = 0;  // The timestamp of the last sensor reading
    public long lastTriggerTime = 0;// The timestamp of the last shaking state trigger
    public boolean shaking = false; // Flag indicated whether the device is currently shaking

    public int timeoutMs = -1;      // The time to wait after last trigger to stop shaking (default 750 ms)
    public int minIntervalMs = -1;  // minimum interval between shake events (default 500 ms)

    /**
     * class for encapsulating a 3 space vector
     */
    public class Vector3
    {
        public float x = 0f;
        public float y = 0f;
        public float z = 0f;
        public Vector3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

    };

    /* Three previous vectors in sensor change sequence for use in detecting abrupt changes */
    public Vector3 previous = null;
    public Vector3 oldest = null;
    public Vector3 latest = null;

    /* Interface for classes to implement a shake reporting listener  */
    public interface ShakeListener {

    }

    /* Accelerometer sensor */
    public SensorManager sensorManager = null;
    public Sensor sensor = null;
    public ShakeListener listener = null;

    /* Constructor to initialize with a listener */
    public ShakeDetector(ShakeListener listener)
    {
        previous = new Vector3(0,0,0);
        oldest = new Vector3(0,0,0);
        latest = new Vector3(0,0,0);
        threshold = 2.4525f;
        this.listener = listener;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /* Handle updates from sensor infrastructure */
    public FileOutputStream logStream = null;
    public boolean logging = false;
    @Override
    public void onSensorChanged(SensorEvent event) {
        long eventTime = System.currentTimeMillis();
        if (logging  && (logStream != null)) {
            try {
                String line = String.format(Locale.getDefault(), "", event.timestamp, event.values[0], event.values[1], event.values[2]);
                logStream.write(line.getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        oldest.x = previous.x; oldest.y = previous.y; oldest.z = previous.z;
        previous.x = latest.x; previous.y = latest.y; previous.z = latest.z;
        latest.x = x; latest.y = y; latest.z = z;

        boolean thresholdExceeded = false;
        if (
            ((latest.z - previous.z) * (previous.z - oldest.z) < -2.5f) && ((Math.abs(previous.z - oldest.z) > threshold) || (Math.abs(previous.z - latest.z) > threshold)) ||
            ((latest.x - previous.x) * (previous.x - oldest.x) < -2.5f) && ((Math.abs(previous.x - oldest.x) > threshold) || (Math.abs(previous.x - latest.x) > threshold)) ||
            ((latest.y - previous.y) * (previous.y - oldest.y) < -2.5f) && ((Math.abs(previous.y - oldest.y) > threshold) || (Math.abs(previous.y - latest.y) > threshold))
                ) {
                /* declare an abrupt jerk/change */
            thresholdExceeded = true;
        }
        if (thresholdExceeded) {
               // Ignore events that come too soon after the last one
               long interval = eventTime - lastEventTime;
               int minTime = (minIntervalMs == -1) ? 500 : minIntervalMs;
               if (interval < minTime) {
                  return; // wait a while longer / ignore
               }
               if ((eventTime - lastTriggerTime) > ((timeoutMs != -1) ? timeoutMs : 750))
               {
                   lastTriggerTime = eventTime;
                   shaking = true;
                   if (listener != null) {
                       DeviceSession session = ((DeviceSession) listener);
                       session.started = true;
                       if (session.hasData == false) {
                           session.notifyListener( 1, null);
                       } else {
                           session.selectTappedDevice();
                       }
                   }
               }
        } else if (shaking == true) {
            // report when shaking stops
            if ((System.currentTimeMillis() - lastTriggerTime) > ((timeoutMs != -1) ? timeoutMs : 750)) {
                shaking = false;
                if (listener != null) {
                    DeviceSession session = ((DeviceSession) listener);
                    session.started = false;
                    session.notifyListener( 2,null);
                }
            }
        }

    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

}
