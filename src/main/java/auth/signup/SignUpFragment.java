package auth.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.account.ui.NavigationListener;
import app.permissions.PermissionRationaleListener;

import com.galmetix.app.gearconfig.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import e.b.e0.t;
import e.e.a.c.b.a.d.d.o;

import java.util.Arrays;

/**
  * Sign up fragment
 */
public class SignUpFragment extends Fragment implements NavigationListener {

    public SignUpFormView formView = null;
    public SignUpPresenter presenter = null;
    public View rootView = null;
    public GoogleSignInOptions signInOptions = null;

    public e.b.f_2 callbackManager = null;

    /**
     * presenter stays null until the view-building a(...) has run, so each lifecycle hook checks
     * it before forwarding.
     */
    @Override
    public void E() {
        this.p2 = true;
        if (this.presenter != null) {
            this.presenter.onResume();
        }
    }

    @Override
    public void F() {
        this.p2 = true;
        if (this.presenter != null) {
            this.presenter.onPause();
        }
    }

    /**
     * Order matters here. formView.fragment must be set before createView, because createView
     * reads it to attach the terms link spans.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SignUpFormView signUpFormView = new SignUpFormViewImpl();
        this.formView = signUpFormView;
        SignUpFragment signUpFragment = this;
        SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) signUpFormView;
        signUpFormViewImpl.fragment = signUpFragment;
        // listener is set only when the host implements PermissionRationaleListener. Without it,
        // applyTitle and setControlsEnabled do nothing.
        if (this.j() instanceof PermissionRationaleListener) {
            SignUpFormViewImpl formViewImpl = (SignUpFormViewImpl) this.formView;
            PermissionRationaleListener permissionRationaleListener = (PermissionRationaleListener) this.j();
            formViewImpl.listener = permissionRationaleListener;
        }
        View contentView = ((SignUpFormViewImpl) this.formView).createView(inflater, container, savedInstanceState);
        this.rootView = contentView;
        SignUpPresenter p = new SignUpPresenterImpl(this, this.formView);
        this.presenter = p;
        SignUpFormViewImpl formViewImpl = (SignUpFormViewImpl) this.formView;
        if (formViewImpl == null) {
            throw null;
        } else {
            formViewImpl.presenter = p;
            p.setView(this);

            // The options are built once and kept while this fragment instance lives, so
            // recreating the view reuses them.
            if(this.signInOptions == null) {
                GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.Z1);
                builder.a.add(GoogleSignInOptions.V1);
                builder.a(a(R.string.google_client_id));
                builder.b();
                this.signInOptions = builder.a();
            }

            // A new callback manager is made on every view creation. onBack registers the Facebook
            // callback on whichever one is current.
            this.callbackManager = new e.b.d0.d_2();

            return this.rootView;
        }

    }

    @Override
    public void onBack() {
        // Passes the host and a one-entry list holding "email", then registers
        // FacebookLoginCallback with callbackManager.
        t.a().a(this.j(), Arrays.asList("email"));
        t.a().a(this.callbackManager, new FacebookLoginCallback(this));
    }

    @Override
    public void onDone() {
        // When b() yields no account, the sign-in Intent starts at once. Otherwise c() runs first
        // and GoogleSignInResultHandler starts the same Intent when it finishes.
        GoogleSignInAccount account = o.a(j()).b();
        d.l.d.e_2 activity = this.j();
        GoogleSignInOptions googleSignInOptions = this.signInOptions;
        e.e.a.a.f.g_2.a(googleSignInOptions);
        e.e.a.c.b.a.d.b_2 signInHelper = new e.e.a.c.b.a.d.b_2(activity, googleSignInOptions);
        //Check Account
        if(account == null) {
            Intent signInIntent = signInHelper.b();
            this.j().startActivityForResult(signInIntent, 1);
        } else {
            e.e.a.c.m.g_2<Void> signOutTask = signInHelper.c();
            signOutTask.a(this.j(), new GoogleSignInResultHandler(this, signInHelper));
        }
    }

    @Override
    public void B() {
        this.p2 = true;
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    /**
     * The presenter drops its fragment and form view references here.
     */
    @Override
    public void z() {
        this.p2 = true;
        if (this.presenter != null) {
            this.presenter.onViewDestroyed();
        }
    }

    @Override
    public void C() {
        this.p2 = true;
    }

    @Override
    public void D() {
        this.p2 = true;
    }

    /**
     * Clears the root view and has the form view release its references, so its handlers stop
     * reaching the presenter.
     */
    @Override
    public void A() {
        this.p2 = true;
        this.rootView = null;
        if (this.formView != null) {
            SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
            signUpFormViewImpl.releaseViews();
        }
    }


}
