/*
 * Lists the multi-sport modes, each with a numeric code. INVALID uses 0xFF.
 */
package app.data.records;

/**
 * Multi-sport mode enumeration.
 */
public enum MultiSportMode {
    MANUAL ((short) 0),
    AUTO_MULTI_SPORT ((short) 1),
    INVALID ((short) 0xFF);

    public short value;

    MultiSportMode(short v) {
        this.value = v;
    }
}
