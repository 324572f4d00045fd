package app.ble.profile;

/**
 * Receives the two service-found flags that MonitorClient forwards for a device.
 */
public interface ServiceFoundListener {
    public void setIdle(Boolean state);
    public void setAwakeState(Boolean wakelSt);
}
