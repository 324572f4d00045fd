/*
 * Declares no methods; AuthManager keeps one in its tokenLoginListener field.
 */
package app.auth;

public interface AccountListener{
}
