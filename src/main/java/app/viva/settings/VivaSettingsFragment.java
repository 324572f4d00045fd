package app.viva.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.permissions.PermissionFragment;
import app.permissions.PermissionRationaleListener;

/**
 * Hosts the settings screen. It builds the view holder and presenter, and forwards z(), E() and
 * F() to onRequestStarted, onRequestCancelled and onRequestFinished.
 */
public class VivaSettingsFragment extends PermissionFragment {
    public SettingsView viewHolder = null;
    public SettingsPresenter presenter = null;
    public View rootView = null;

    @Override
    public void A() {
        super.A();
        // Unbinding clears the holder's presenter, so button clicks after this reach no presenter
        // and do nothing.
        rootView = null;
        if (this.viewHolder != null)
            ((SettingsViewHolder) this.viewHolder).unbind();
    }

    @Override
    public void B() {
        super.B();
    }

    @Override
    public void C() {
        super.C();
    }

    @Override
    public void D() {
        super.D();
    }

    @Override
    public void E() {
        super.E();
        if (presenter != null)
            presenter.onRequestCancelled();
    }

    @Override
    public void F() {
        super.F();
        if (presenter != null)
            presenter.onRequestFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void z() {
        super.z();
        if (presenter != null) {
            presenter.onRequestStarted();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewHolder = new SettingsViewHolder();

        // host is set before createView, because createView calls it at once without a null check.
        if (this.j() instanceof PermissionRationaleListener)
            ((SettingsViewHolder) this.viewHolder).host = (PermissionRationaleListener) this.j();
        this.rootView = ((SettingsViewHolder) this.viewHolder).createView(inflater, container, savedInstanceState);

        // The presenter is built after the view exists and then handed to the holder. Click
        // listeners look it up at click time.
        this.presenter = new SettingsPresenterImpl(this, this.viewHolder);
        ((SettingsViewHolder) this.viewHolder).presenter = this.presenter;

        return rootView;
    }
}
