package app.auth;

/**
 * Marker interface with no methods, so implementers owe no calls.
 */
public interface Observer {
}
