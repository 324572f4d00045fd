/*
 * Builds a static record definition named iiii_log, number 65296, with 30 fields in the order they
 * are added. It then attaches two bit fields to the last field, so that one packed value maps onto
 * channel and adc_sample_32. The constructor passes null to Mesg, so the filled-in definition is
 * reached only through the static field.
 */
package app.data.records;

public class SensorLog extends Mesg {
  public static final Mesg sensorLog;

  static {
    sensorLog = new Mesg("iiii_log", 65296);
    // timestamp uses number 253, while every other field here is numbered 1 to 29. It is therefore
    // the only field whose number differs from its list position.
    sensorLog.fields.add(new Field("timestamp", 253, 134, 1.0, 0.0, "s", false));
    // 65536 is the only scale here other than 1.0, and every offset in this file is 0.0.
    sensorLog.fields.add(new Field("time_fractional", 1, 132, 65536.0, 0.0, "s", false));
    sensorLog.fields.add(new Field("afe_sample", 2, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("accel_x_sample", 3, 131, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("accel_y_sample", 4, 131, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("accel_z_sample", 5, 131, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("adc_sample", 6, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("battery_sample", 7, 132, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("sleep_epoch_sum", 8, 132, 1.0, 0.0, "", false));
  
    sensorLog.fields.add(new Field("afe_value_slot_b_pd_1", 9, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_b_pd_2", 10, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_b_pd_3", 11, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_b_pd_4", 12, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_a_pd_1", 13, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_a_pd_2", 14, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_a_pd_3", 15, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_value_slot_a_pd_4", 16, 134, 1.0, 0.0, "", false));
  
    sensorLog.fields.add(new Field("afe_led_1_current", 17, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("afe_led_2_current", 18, 2, 1.0, 0.0, "", false));
  
    sensorLog.fields.add(new Field("pixart_hr_counts", 19, 134, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("pixart_hr_algo_a_reference", 20, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("pixart_hr_algo_c_reference", 21, 2, 1.0, 0.0, "", false));
  
    sensorLog.fields.add(new Field("pixart_frame_rate", 22, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("pixart_frame_count", 23, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("pixart_lost_messages", 24, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("pixart_touched", 25, 0, 1.0, 0.0, "", false));
    
    sensorLog.fields.add(new Field("adc_sample_32", 26, 134, 1.0, 0.0, "", false));
    
    sensorLog.fields.add(new Field("channel", 27, 2, 1.0, 0.0, "", false));
    sensorLog.fields.add(new Field("hr_debug", 28, 2, 1.0, 0.0, "", false));
    // This field holds the packed word; the bit fields below point to fields 26 and 27 by number.
    sensorLog.fields.add(new Field("adc_sample_and_channel", 29, 13, 1.0, 0.0, "", false));
    
    // adc_sample_and_channel packs channel (8 bits) and adc_sample_32 (24 bits)
    sensorLog.fields.get(29).bitFields.add(new BitField(27, false, 8, 1.0, 0.0));
    // get(29) selects by list position, not by field number. It reaches adc_sample_and_channel
    // only because positions equal numbers from 1 onward, so adding or reordering earlier fields
    // would change what it returns. The widths 8 and 24 sum to 32.
    sensorLog.fields.get(29).bitFields.add(new BitField(26, false, 24, 1.0, 0.0));
  }
  
  protected SensorLog() {
    super(null);
  }
}
