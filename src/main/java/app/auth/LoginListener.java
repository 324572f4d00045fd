/*
 * Declares no methods; AuthManager keeps one in its signUpListener field.
 */
package app.auth;

public interface LoginListener {
}
