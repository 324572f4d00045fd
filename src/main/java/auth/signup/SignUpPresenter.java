/*
 * Actions the sign-up form and fragment call on the presenter. The onResume, onPause and
 * onViewDestroyed calls that the fragment makes come in through PageListener.
 */
package auth.signup;

import app.account.ui.NavigationListener;
import app.account.ui.PageListener;

public interface SignUpPresenter extends PageListener {
  public abstract void showTermsOfService();
  public abstract void openLegalPolicies();
  public abstract void setView(NavigationListener navigationListener);
  public abstract void signUp(String email, String password, String passwordConfirm);
}
