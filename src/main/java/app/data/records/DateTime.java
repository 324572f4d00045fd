package app.data.records;

/**
 * A FIT time stamp: seconds since 1989-12-31 00:00 UTC.
 */
public class DateTime {
    public long timestamp;

    public DateTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public DateTime(DateTime dateTime) {
        this(dateTime.timestamp);
    }

    /**
     * The date and time as the FIT SDK's DateTime writes it (java.util.Date's form).
     */
    @Override
    public String toString() {
        return new com.garmin.fit.DateTime(timestamp).toString();
    }
}
