/*
 * Marker type for the sign-up form with no methods; each shown use casts it to SignUpFormViewImpl.
 */
package auth.signup;

public abstract interface SignUpFormView
{
 
}
