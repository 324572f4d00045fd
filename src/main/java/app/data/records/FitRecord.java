package app.data.records;

/**
 * A record message (number 20), with the values of the FIT profile's record fields that the
 * workout viewer plots; each is null when the record does not carry it.
 */
public class FitRecord extends Mesg {

    public FitRecord(Mesg mesg) {
        super(mesg);
    }

    /** bpm */
    public Short getHeartRate() {
        return getFieldShortValue(3, 0, 65535);
    }

    /** rpm */
    public Short getCadence() {
        return getFieldShortValue(4, 0, 65535);
    }

    /** m/s */
    public Float getSpeed() {
        return getFieldFloatValue(6, 0, 65535);
    }

    /** watts */
    public Integer getPower() {
        return getFieldIntegerValue(7, 0, 65535);
    }
}
