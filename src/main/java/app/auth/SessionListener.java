/*
 * Declares no methods; AuthManager keeps one in its signInListener field.
 */
package app.auth;

public interface SessionListener {

}
