package app.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import app.account.ui.NavigationListener;
import app.account.ui.profile.ProfileView;
import app.permissions.PermissionRationaleListener;
import e.b.e0.t;
import e.b.r;
import e.e.a.c.b.a.d.d.o;

import java.util.Arrays;

/**
 * Hosts the profile form and wires up sign-in. onDone starts Google sign-in and onBack starts
 * Facebook login; both results come back through a(int, int, Intent).
 */
public class SignInFragment extends Fragment implements NavigationListener {
    public ProfileHost profileHost = null;
    public SignInView signInView = null;
    public View rootView = null;
    public GoogleSignInOptions signInOptions = null;
    public e.b.f_2 callbackManager = null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The profile view is built before the presenter exists. Until signInView is set on it
        // below, submit clicks are ignored by the null check in the click listener.
        this.profileHost = new ProfileView();
        if (j() instanceof PermissionRationaleListener) {
            ((ProfileView) this.profileHost).screen = (PermissionRationaleListener) j();
        }
        this.rootView = ((ProfileView) this.profileHost).createView(inflater, container, savedInstanceState);

        this.signInView = new SignInPresenterImpl(this, this.profileHost);
        ProfileView profileView = (ProfileView) this.profileHost;
        SignInView signInView = this.signInView;
        profileView.signInView = signInView;
        this.signInView.attachStarter(this);
        // The Google options are built once and reused when the view is recreated. They include
        // the client id from resources.
        if (this.signInOptions == null) {
            GoogleSignInOptions.a_2 b = new GoogleSignInOptions.a_2(GoogleSignInOptions.Z1);
            b.a.add(GoogleSignInOptions.V1);
            b.a(a(R.string.google_client_id));
            b.b();
            this.signInOptions = b.a();
        }
        // A new callback manager is created with each view. onBack registers the login callback on
        // the current one.
        this.callbackManager = new e.b.d0.d_2();
        return this.rootView;
    }

    @Override
    public void onDone() {
        // With no account, the sign-in screen opens at once. Otherwise the client's task runs
        // first and SignInIntentListener opens the screen when it completes. Both paths use
        // request code 1.
        GoogleSignInAccount existingAccount = o.a(j()).b();
        d.l.d.e_2 activity = j();
        GoogleSignInOptions googleSignInOptions = this.signInOptions;
        e.e.a.a.f.g_2.a(googleSignInOptions);
        e.e.a.c.b.a.d.b_2 googleSignInClient = new e.e.a.c.b.a.d.b_2(activity, googleSignInOptions);
        if (existingAccount == null) {
            Intent signInIntent = googleSignInClient.b();
            j().startActivityForResult(signInIntent, 1);
            return;
        }
        googleSignInClient.c().a(j(), new SignInIntentListener(this, googleSignInClient));
    }

    @Override
    public void onBack() {
        // Resets login state and stores express_login_allowed as false before starting a new login
        // that asks for the email permission.
        e.b.a_2.a((e.b.a_2) null);
        t instance = t.a();
        e.b.a_2.a((e.b.a_2) null);
        r.a(null);
        SharedPreferences.Editor editor = instance.c.edit();
        editor.putBoolean("express_login_allowed", false);
        editor.apply();
        t.a().a(j(), Arrays.asList(new String[]{"email"}));
        t.a().a(this.callbackManager, new FacebookLoginCallback(this));
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        GoogleSignInAccount acct = null;
        boolean b = true;
        // Request code 1 is the Google sign-in started by onDone or by SignInIntentListener.
        if (requestCode == 1) {
            e.e.a.c.b.a.d.c_2 googleSignInResult = e.e.a.c.b.a.d.d.i_2.a(data);
            e.e.a.c.m.g_2<GoogleSignInAccount> task;
            // Every outcome is turned into a task so that a single catch handles failure. A
            // missing result, a failed status, or success without an account all fail with a
            // status; only success with an account yields one.
            if (googleSignInResult == null) {
                Status status = Status.R1;
                task = e.e.a.a.f.g_2.a(e.e.a.a.f.g_2.a(status));
            } else if (googleSignInResult.c.e()) {
                GoogleSignInAccount googleSignInAccount = googleSignInResult.d;
                if (googleSignInAccount != null) {
                    task = e.e.a.a.f.g_2.b(googleSignInAccount);
                } else {
                    Status status3 = googleSignInResult.c;
                    task = e.e.a.a.f.g_2.a(e.e.a.a.f.g_2.a(status3));
                }
            } else {
                Status status2 = googleSignInResult.c;
                task = e.e.a.a.f.g_2.a(e.e.a.a.f.g_2.a(status2));
            }
            try {
                acct = (GoogleSignInAccount) task.a(ApiException.class);
                if (this.signInView != null) {
                    this.signInView.onGoogleSignIn(acct);
                }
            } catch (ApiException exception) {
                // The failure's status code is logged under the "google" tag before the view is
                // told.
                StringBuilder c = e.a.b.a.a_2.a("signInResult:failed code=");
                c.append(exception.c.d);
                Log.w("google", c.toString());
                if (this.signInView != null) {
                    this.signInView.onGoogleSignInFailed();
                }
            }
        } else {
            // request codes from the SDK offset up to 100 past it go to the callback manager
            if (requestCode < e.b.i_2.l || requestCode >= e.b.i_2.l + 100) {
                b = false;
            }
            // Codes outside that window are dropped without notifying the view. Codes inside it
            // that are not the login code count as a login failure.
            if (b) {
                if (this.callbackManager != null && requestCode == e.b.d0.d_2.b_2.Login.f()) {
                    e.b.d0.d_2 callbacks = (e.b.d0.d_2) this.callbackManager;
                    // A callback registered on this manager is used first. If there is none, the
                    // static registry is tried, and if neither has one the result is dropped.
                    e.b.d0.d_2.a_2 callback = (e.b.d0.d_2.a_2) callbacks.a.get(requestCode);
                    if (callback != null) {
                        callback.a(resultCode, data);
                    } else {
                        e.b.d0.d_2.a_2 registeredCallback2 = e.b.d0.d_2.a(Integer.valueOf(requestCode));
                        if (registeredCallback2 != null) {
                            registeredCallback2.a(resultCode, data);
                        }
                    }
                } else if (this.signInView != null) {
                    this.signInView.onLoginFailed();
                }
            }
        }
    }

    @Override
    public void A() {
        this.p2 = true;
        this.rootView = null;
        ProfileHost profileHost2 = this.profileHost;
        if (profileHost2 != null) {
            ((ProfileView) profileHost2).showProfileTitle();
        }
    }

    @Override
    public void z() {
        this.p2 = true;
        SignInView signInView2 = this.signInView;
        if (signInView2 != null) {
            signInView2.onViewDestroyed();
        }
    }

    @Override
    public void E() {
        this.p2 = true;
        SignInView signInView2 = this.signInView;
        if (signInView2 != null) {
            signInView2.onResume();
        }
    }

    @Override
    public void F() {
        this.p2 = true;
        SignInView signInView2 = this.signInView;
        if (signInView2 != null) {
            signInView2.onPause();
        }
    }

    @Override
    public void D() {
        this.p2 = true;
    }

    @Override
    public void C() {
        this.p2 = true;
    }

    @Override
    public void B() {
        this.p2 = true;
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }
}
