package app.bike.sensor;

/**
 * Told when a control has been held down long enough to count as a long press.
 */
public interface LongPressCallback {
    void longPress();
}
