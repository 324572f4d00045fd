/*
 * Builds one shared, static record definition named device_settings, number 2, with three fields,
 * each given a number, type code, scale, offset and unit.
 */
package app.data.records;

public class DeviceSettings extends Mesg {

  public static final Mesg deviceSettings;

  static {
    deviceSettings = new Mesg("device_settings", 2);
    deviceSettings.fields.add(new Field("active_time_zone", 0, 2, 1.0, 0.0, "", false));
    deviceSettings.fields.add(new Field("utc_offset", 1, 134, 1.0, 0.0, "", false));
    deviceSettings.fields.add(new Field("time_zone_offset", 5, 1, 4.0, 0.0, "hr", false));
  }

  protected DeviceSettings() {
    super(null);
  }
}
