/*
 * Pairs a SettingsPage with a timestamp and a revision; settings is created up front, so it never
 * starts null.
 */
package app.motion.device;

public class Record {
    public SettingsPage settings;
    public int timestamp;
    public int revision;

    public Record() {
        settings = new SettingsPage();
        timestamp = 0;
        revision = 0;
    }
}
