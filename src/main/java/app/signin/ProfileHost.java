/*
 * Interface with no members; SignInFragment holds a SignInViewImpl through this type and casts it
 * back.
 */
package app.signin;

public interface ProfileHost {
}
