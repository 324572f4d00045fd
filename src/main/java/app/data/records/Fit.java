package app.data.records;

/**
 * FIT base types under the names that the message templates use; the values are the served FIT
 * SDK's.
 */
public final class Fit {
    public static final int BASE_UINT8 = com.garmin.fit.Fit.BASE_TYPE_UINT8;
    public static final int BASE_UINT16 = com.garmin.fit.Fit.BASE_TYPE_UINT16;
    public static final int BASE_STRING = com.garmin.fit.Fit.BASE_TYPE_STRING;
}
