/*
 * Decodes trainer status payloads passed to onDataChanged, where the first recognised key in the
 * source decides which single payload is parsed. Battery level, name, mvpv and wheel revolutions
 * are kept per instance and stored and announced through callback.publishStatus only when they
 * change and a callback is set. The nws limit is always stored and then announced if a callback is
 * set. The stacdebuginfo payload fills the shared static debugData and, when display is set,
 * writes spoke, baseline, torque and motor readings into its view. The stacfecinfo payload is a
 * record led by a bitmask whose sections fill the shared static fecData before
 * listener.notifyChanged is called.
 */
package app.trainer.ble;

import android.view.View;

import app.flight.settings.diagnostic.FlightDiagnosticView;
import app.flight.settings.diagnostic.FlightPresenter;
import app.motion.device.ByteUtils;
import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Set;

/**
 * Payload words are read little-endian, except the first four mvpv bytes, which use ByteBuffer's
 * default big-endian order.
 */
public class DeviceInfo implements DataListener {

  /**
   * Snapshot of the last stacdebuginfo payload, shared by all instances through the static
   * debugData field.
   */
  public static class DebugInfo {
    public int count;
    public int statusCode;
    public int wheelSpeed;
    public int flag;
    public int distance;
    public int elapsedTime;
  }

  /**
   * Sections of the last stacfecinfo payload; fecData is never cleared, so a section missing from
   * a payload leaves its previous value in place.
   */
  public static class FecData {
    public static class DoubleHolder {
      public double value;
      }
    public static class IntHolder {
      public int value;
      }
    public static class ErgData {
        public short value;
    }
    public static class SimData {
      public double value;
    }
    public double primaryReading;
    public double secondaryReading;

    /**
     * The erg, sim and holder objects are replaced by new ones on each decode, so a reference kept
     * from earlier still shows the old value.
     */
    public ErgData erg = new ErgData();
    public SimData sim = new SimData();
    /**
     * Stays null until a mode section with value 1 to 3 arrives; mode 0 leaves it unchanged.
     */
    public String mode;
    public float resistance;
    public DoubleHolder scaledReading = new DoubleHolder();
    public IntHolder itemA = new IntHolder();
    public IntHolder itemB = new IntHolder();

    public String calibrationStatus;
    public float syncReading;
  }


  /**
   * Static, so every DeviceInfo instance writes into the same FEC and debug snapshots.
   */
  public static FecData fecData = new FecData();
  public static DebugInfo debugData = new DebugInfo();
  public int wheelRevs = 0;
  public String deviceName = "";
  /**
   * The battery decode yields levels 0 to 128; 0xff lies outside that range and is also what a
   * failed battery read stores.
   */
  public int level = 0xff;
  public float mvpv = 0.0f;
  public float nwsLimit = 0.0f;

  /**
   * When set, this must be a FlightPresenter, because the debug branch casts it without checking.
   */
  public Display display = null;
  public Listener listener = null;
  /**
   * With this null, name, level, mvpv and wheel revs are not updated either; only nwsLimit and the
   * failed-read level are still stored.
   */
  public TrainerConnector callback = null;

  /**
   * Restores the per-instance values to their initial state; the static fecData and debugData and
   * the display, listener and callback references are left as they are.
   */
  public void reset() {
    mvpv = 0.0f;
    deviceName = "";
    wheelRevs = 0;
    level = 0xff;
    nwsLimit = 0.0f;
  }

  /**
   * Only the first matching key in the chain below is handled per call, so a source carrying both
   * staclvlbat and nameinfo yields only the battery update.
   */
  @Override
  public void onDataChanged(DataSource source) {

    Set<String> keys = source.getKeys();
    if (keys.contains("staclvlbat")) {
      Integer newlevel;
      try {
        if (source.getBytes("staclvlbat").length > 0) {
          // The length check only rules out an empty array; a payload under 14 bytes throws here
          // and lands in the catch. Example: byte 13 of 0xC8 is 200, minus 127 gives 73; 0x50 is
          // 80, giving -47, which is clamped to 0.
          Integer v = source.getBytes("staclvlbat")[13] & 0xff;
          v -= 127;
          newlevel = v >= 0 ? v : 0;
          // Battery changes pass null to publishStatus, while the other branches pass their key.
          if(callback!=null && (level != newlevel)) {
            level = newlevel;
            callback.publishStatus(null);
          }
        }
      } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
        // A missing or short payload marks the level unknown without notifying the callback.
        level = 0xff;
      }
    } else if (keys.contains("nameinfo")) {
      String.format("device info name: %s", new String(source.getBytes("nameinfo")));
      String newname = new String(source.getBytes("nameinfo"));
      if(callback!=null && !newname.equals(deviceName)) {
        deviceName = newname;
        callback.publishStatus("nameinfo");
      }
    } else if (keys.contains("mvpvinfo")) {
      String.format("device info mvpv: %s", new String(source.getBytes("mvpvinfo")));
      if (source.getBytes("mvpvinfo").length < 4) {
        return;
      }
      // Bytes 0 to 3 form a big-endian int scaled by 1/2137, so 00 00 08 59 (2137) gives 1.0.
      byte[] z = Arrays.copyOfRange(source.getBytes("mvpvinfo"), 0, 4);
      ByteBuffer a = ByteBuffer.allocate(4).put(z);
      a.position(0);
      Float oldmvpv = (float) a.getInt() / 2137;
      // Bytes 4 to 7 are a little-endian float; copyOfRange zero-pads a payload of 4 to 7 bytes,
      // giving 0.0, so the scaled int is used instead.
      Float newmvpv = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("mvpvinfo"),4,8)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
      Float pub;
      if(newmvpv!=0.0) pub=newmvpv; else pub=oldmvpv;
      if(callback!=null && pub != mvpv) {
        mvpv = pub;
        callback.publishStatus("mvpvinfo");
      }
    } else if (keys.contains("wheelinfo")) {
      String.format("device info wheel: %s", new String(source.getBytes("wheelinfo")));
      // copyOfRange zero-pads a payload shorter than 4 bytes, so 01 00 reads as 1.
      Integer newrevs = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("wheelinfo"), 0, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
      if(callback!=null && newrevs!=wheelRevs) {
        wheelRevs = newrevs;
        callback.publishStatus("wheelinfo");
      }
    } else if (keys.contains("stacdebuginfo")) {
      byte[] debugBytes = source.getBytes("stacdebuginfo");
      // Fourteen bytes cover every field read below, the last one at index 13.
      if (debugBytes == null || debugBytes.length < 14) {
        return;
      }

      // Fields are signed: bytes through Java's byte type and words through getShort, so a raw
      // speed word above 0x7FFF comes out negative.
      int count =
              source.getBytes("stacdebuginfo")[0];

      int status =
      //BYTE
        (int) source.getBytes("stacdebuginfo")[1];

      int speed =
      //WORD
        (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacdebuginfo"),2,4)).order(ByteOrder.LITTLE_ENDIAN).getShort();

      int flag =
      //BYTE
      (int) source.getBytes("stacdebuginfo")[4];

      int status2 = //WORD
      (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacdebuginfo"),5,7)).order(ByteOrder.LITTLE_ENDIAN).getShort();

      int torque = //WORD
      (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacdebuginfo"),7,9)).order(ByteOrder.LITTLE_ENDIAN).getShort();

      int torque2 = //WORD
      (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacdebuginfo"),9,11)).order(ByteOrder.LITTLE_ENDIAN).getShort();

      int motor = //WORD
      (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacdebuginfo"),11,13)).order(ByteOrder.LITTLE_ENDIAN).getShort();

      int target = //BYTE
         (byte)source.getBytes("stacdebuginfo")[13];

      // distance takes the torque word and elapsedTime the torque2 word. The display below reads
      // distance back as ADC torque and shows the motor word as motor position.
      debugData.count = count;
      debugData.wheelSpeed = speed;
      debugData.flag = flag;
      debugData.statusCode = status;
      debugData.distance = torque;
      debugData.elapsedTime = torque2;

      if (display != null) {
        // Both casts throw ClassCastException if display is another kind of Display or the view is
        // not a FlightDiagnosticView.
        FlightPresenter presenter = (FlightPresenter) display;
        if(presenter.sensor!=null && presenter.view!=null) {
          // count is a signed byte, so 65 to 127 read as not spinning, while raw bytes 0x80 and
          // above are negative and shown as numbers.
          if (count > 64) {
            if (((FlightDiagnosticView) presenter.view).spokeCountText != null)
              ((FlightDiagnosticView) presenter.view).spokeCountText.setText("Wheel not spinning yet");
          } else {
            // Show the number of spokes.
            String string = Integer.toString(Integer.valueOf(count));
            if (((FlightDiagnosticView) presenter.view).spokeCountText != null) ((FlightDiagnosticView) presenter.view).spokeCountText.setText(string);
          }


          // Show spoke quality.
          if (debugData.statusCode == 0 && debugData.flag >= 64 && debugData.flag <= 192) {
            // Reached when status is 0 and flag, a signed byte, is 64 or more, which means raw
            // flag bytes 0x40 to 0x7F.
            if (((FlightDiagnosticView) presenter.view).spokeQualityText != null)
              ((FlightDiagnosticView) presenter.view).spokeQualityText.setText("Good");
            if (((FlightDiagnosticView) presenter.view).detailButton != null)
              ((FlightDiagnosticView) presenter.view).detailButton.setVisibility(View.GONE);
          } else {
            // In this case the raw status, count and flag are also copied onto the view's fields.
            if (((FlightDiagnosticView) presenter.view).spokeQualityText != null)
              ((FlightDiagnosticView) presenter.view).spokeQualityText.setText("Trainer is having difficulty detecting wheel");
            if (((FlightDiagnosticView) presenter.view).detailButton != null)
              ((FlightDiagnosticView) presenter.view).detailButton.setVisibility(View.VISIBLE);

            ((FlightDiagnosticView) presenter.view).spokeQuality = debugData.statusCode;
            ((FlightDiagnosticView) presenter.view).spokeCount = debugData.count;
            ((FlightDiagnosticView) presenter.view).spokePosition = debugData.flag;
          }

          // Show baseline obscuration.
          if (debugData.wheelSpeed < 6000) {
            // 0x1770 (6000) is the first Partially Obscured speed word and 12000 the first
            // Obscured; negative words fall under Not Obscured.
            if (((FlightDiagnosticView) presenter.view).spokeBaselineText != null)
              ((FlightDiagnosticView) presenter.view).spokeBaselineText.setText("Not Obscured");
          } else if (debugData.wheelSpeed >= 6000 && debugData.wheelSpeed < 12000) {
            if (((FlightDiagnosticView) presenter.view).spokeBaselineText != null)
              ((FlightDiagnosticView) presenter.view).spokeBaselineText.setText("Partially Obscured");
          } else {
            if (((FlightDiagnosticView) presenter.view).spokeBaselineText != null)
              ((FlightDiagnosticView) presenter.view).spokeBaselineText.setText("Obscured");
          }

          // Show ADC torque.
          String adcTorque = Double.toString(debugData.distance / 10);
          // distance / 10 is integer division done before the double conversion, so 253 shows as
          // 25.0.
          if (((FlightDiagnosticView) presenter.view).adcTorqueText != null)
            ((FlightDiagnosticView) presenter.view).adcTorqueText.setText(adcTorque);


          // Show motor position.
          int motorPosition = motor;
          // The signed motor word goes to the seek bar unscaled.
          if (((FlightDiagnosticView) presenter.view).motorPositionSeekBar != null)
            ((FlightDiagnosticView) presenter.view).motorPositionSeekBar.setProgress(motorPosition);

        }
      }
    } else if (keys.contains("stacfecinfo")) {
      String.format("------- device info FEC: ---------");
      ByteUtils.dump(source.getBytes("stacfecinfo"));
      try {
      // Sections follow the two-byte bitmask in a fixed order that is not numeric bit order: 0x1,
      // 0x2, 0x40, 0x4, 0x8, 0x10, 0x1000, 0x20, 0x80, 0x100, 0x200, 0x400, 0x800. pos tracks the
      // next unread byte, so each section's size must be right for the later ones to line up.
      short bitmask = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),0,2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
      int pos = 2;
      if (( bitmask & 1 ) == 1) {
        // The signed short is divided by 16 in integer arithmetic before storing, so raw 0x0140
        // (320) gives 20.0 and fractions are dropped.
        fecData.primaryReading = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),2,4)).order(ByteOrder.LITTLE_ENDIAN).getShort()/16;
        fecData.secondaryReading = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),4,6)).order(ByteOrder.LITTLE_ENDIAN).getShort()/16;
        pos = 6;
      }
      if (( bitmask & 2 ) == 2) {
        // Each recognised mode, including 0, takes four bytes after the mode byte; an unlisted
        // mode consumes only the mode byte.
        byte targetMode = source.getBytes("stacfecinfo")[pos++];
        switch (targetMode) {
          case 0:
            pos += 4;
            break;
          case 1: //ERG
            fecData.mode = "erg";
            short ergValue = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
            pos += 2;
            short ergExtra = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
            pos += 2;
            fecData.erg = new FecData.ErgData();
            fecData.erg.value = ergValue;
            break;
          case 2: //SIM
            fecData.mode = "sim";
            // getShort()/100 is integer division, so 0x01F4 (500) gives 5.0.
            double simValue = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/100;
            pos +=2;
            int ret = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/100;
            pos +=2;
            fecData.sim = new FecData.SimData();
            fecData.sim.value = simValue;
            break;
          case 3: //RESISTANCE
            fecData.mode = "resistance";
            fecData.resistance = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            pos += 4;
            break;
        }
      }
      if (( bitmask & 0x40 ) == 0x40) {
        // Section 0x40 spans six bytes, three signed words each divided by 15 in integer
        // arithmetic; only the first reaches fecData.
        double scaled = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/15;
        pos +=2;
        int multi = (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/15;
        pos +=2;
        int multi2 = (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/15;
        pos +=2;
        fecData.scaledReading = new FecData.DoubleHolder();
        fecData.scaledReading.value = scaled;
      }
      if (( bitmask & 0x4 ) == 0x4) {
        // Section 0x4 only advances pos by four bytes.
        int doubleV1 = (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort() / 100;
        pos +=2;
        int doubleV2 = (int)ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort() / 100;
        pos +=2;
      }
      if (( bitmask & 0x8 ) == 0x8) {
        // Sections 0x8 and 0x10 are two bytes each; the second byte, signed, becomes itemA or
        // itemB.
        byte b1 = source.getBytes("stacfecinfo")[pos++];
        int itemA = source.getBytes("stacfecinfo")[pos++];
        fecData.itemA = new FecData.IntHolder();
        fecData.itemA.value = itemA;
      }
      if (( bitmask & 0x10 ) == 0x10) {
        byte b1 = source.getBytes("stacfecinfo")[pos++];
        int itemB = source.getBytes("stacfecinfo")[pos++];
        fecData.itemB = new FecData.IntHolder();
        fecData.itemB.value = itemB;
      }
      if (( bitmask & 0x1000 ) == 0x1000) {
        // state is a signed byte; values without a case, such as 0x10 or anything above 0x12,
        // leave calibrationStatus unchanged.
        int state = source.getBytes("stacfecinfo")[pos++];
        // high nibble: step count, low nibble: current step
        int info = source.getBytes("stacfecinfo")[pos++] | 0;
        // info is sign-extended, so bytes 0x80 and above give a negative maxCount and a progress
        // of 0. Example: 0x42 gives step 2 of 4, 0.5, shown as 25.0 because the scale is 100/2 =
        // 50; 0x35 gives 5/3, capped at 1.0 and shown as 50.0.
        int maxCount = info >> 4;
        double count = Math.min(1.0, maxCount > 0 ? (double) (info & 0x0F) / maxCount : 0);
        double dCount = (double) (Math.round(count * (100 / 2)));
        switch (state) {
          case 0x0:
            fecData.calibrationStatus = "In init state";
            break;
          case 0x1:
            fecData.calibrationStatus = "Waiting for spin";
            break;
          case 0x2:
            fecData.calibrationStatus = "Weighing RU...";
            break;
          case 0x3:
            fecData.calibrationStatus = "Calibrating " + Double.toString(dCount);
            break;
          case 0x4:
            fecData.calibrationStatus = "In init state";
            break;
          case 0x5:
            fecData.calibrationStatus = "Calibrating (50%)";
            break;
          case 0x6:
            fecData.calibrationStatus = "In init state";
            break;
          case 0x7:
            fecData.calibrationStatus = "Calibrating " + Double.toString(dCount);
            break;
          case 0x8:
            fecData.calibrationStatus = "Calibrating (100%)";
            break;
          case 0x9:
            fecData.calibrationStatus = "Ready";
            break;
          case 0xA:
            fecData.calibrationStatus = "Opened";
            break;
          case 0xB:
            fecData.calibrationStatus = "Closed";
            break;
          case 0xC:
            fecData.calibrationStatus = "Wheel Rim";
            break;
          case 0xD:
            fecData.calibrationStatus = "Stepping Out";
            break;
          case 0xE:
            fecData.calibrationStatus = "QA checkout";
            break;
          case 0xF:
            fecData.calibrationStatus = "Shutting down";
            break;
          case 0x11:
            fecData.calibrationStatus = "Touch From right";
            break;
          case 0x12:
            fecData.calibrationStatus = "Touch from left";
            break;
        }
      }
      if ((bitmask & 0x20) == 0x20) {
        // Sections 0x20, 0x80 and 0x200 each advance pos by four bytes, and 0x100 by two.
        int doubleV1 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/16;
        pos +=2;
        int doubleV2 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort()/16;
        pos +=2;
      }
      if (( bitmask & 0x80 ) == 0x80) {
        short weightDelta = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        pos +=2;
        short extrapolated = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        pos +=2;
      }
      if (( bitmask & 0x100 ) == 0x100) {
        int accum = (int)source.getBytes("stacfecinfo")[pos++];
        int truth = (int)source.getBytes("stacfecinfo")[pos++];
      }
      if (( bitmask & 0x200 ) == 0x200) {
        long inertialDoubleV1 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        pos +=2;
        long inertialDoubleV2 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        pos +=2;
      }
      if (( bitmask & 0x400 ) == 0x400) {
        // the mode byte is consumed; the value is read after it
        int syncVal = source.getBytes("stacfecinfo")[pos++];
        // Because of the guards, each case only reads when its own value matches. Only 0 stores
        // syncReading. Values 1 to 3 advance pos by 4 more, and anything else consumes only the mode byte.
        switch (syncVal) {
          case 1:   // 0x1
            if ((syncVal == 1)) {
              float s1 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"), pos, pos + 4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
              pos += 4;
            }
          case 2:
            if ((syncVal == 2)) {
              float s2 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"), pos, pos + 4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
              pos += 4;
            }
          case 3:
            if ((syncVal == 3)) {
              int s3 = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"), pos, pos + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
              pos += 4;
            }
          case 0:
            if ((syncVal == 0)) {
              byte[] b3 = Arrays.copyOfRange(source.getBytes("stacfecinfo"), pos, pos + 4);
              fecData.syncReading = ByteBuffer.wrap(b3).order(ByteOrder.LITTLE_ENDIAN).getFloat();
              pos += 4;
            }
            break;
        }
      }
      if (( bitmask & 0x800 ) == 0x800) {
        // Section 0x800 spans five bytes: one byte, then two words.
        int dCVal = source.getBytes("stacfecinfo")[pos++];
        long whva = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        pos += 2;
        long trCA = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacfecinfo"),pos,pos+2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        pos += 2;
      }
      } catch (ArrayIndexOutOfBoundsException e) {
        // A section reaching past the payload ends decoding here; fields already written keep
        // their new values and the listener is not notified.
        return;
      }

      if (listener!=null) {
        // Runs only after the whole FEC payload has been decoded without running out of bytes.
        listener.notifyChanged();
      }
    } else if (keys.contains("stacnwslimitinfo")) {
      // Stored even with no callback set; a payload under four bytes is zero-padded before the
      // little-endian float read.
      nwsLimit = ByteBuffer.wrap(Arrays.copyOfRange(source.getBytes("stacnwslimitinfo"), 0, 4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
      if (callback != null) {
        callback.publishStatus("stacnwslimitinfo");
      }
      }
  }

}
