package app.device.ui;

/**
 * Holds a shared scheduler instance.
 */
public class SchedulerHolder {
    /**
     * Static, so one instance is shared process-wide; starts null.
     */
    public static DeviceListAdapter scheduler;
}
