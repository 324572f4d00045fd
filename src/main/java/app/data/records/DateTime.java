package app.data.records;

/**
 * A FIT time stamp: seconds since 1989-12-31 00:00 UTC.
 */
public class DateTime {
    public long timestamp;

    public DateTime(long timestamp) {
        this.timestamp = timestamp;
    }
}
