package app.util;

/**
 * Small helpers that the app's classes share.
 */
public final class MapBuilder {

    /**
     * Appends each part to builder and returns the whole text, e.g. a base URL and a path.
     */
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
