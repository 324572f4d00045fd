/*
 * Declares no methods; AuthManager implements it and RestClient stores one as callback.
 */
package app.auth;

public interface RequestListener {

}
