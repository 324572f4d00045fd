/*
 * Android fragment that creates the settings view holder and presenter in onCreateView and links
 * each to the other. It then passes lifecycle events to the presenter.
 */
package app.viva.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.permissions.PermissionFragment;
import app.permissions.PermissionRationaleListener;

/**
 * Hosts the settings screen. It builds the view holder and presenter, and forwards onDestroy(), onResume() and
 * onPause() to onRequestStarted, onRequestCancelled and onRequestFinished.
 */
public class VivaSettingsFragment extends PermissionFragment {
    /**
     * Declared with interface types but cast back to SettingsViewHolder wherever holder members
     * are used.
     */
    public SettingsView viewHolder = null;
    public SettingsPresenter presenter = null;
    public View rootView = null;

    @Override
    public void onDestroyView() {
        // unbind drops the holder's root view and its presenter link. The presenter and its
        // reference to the holder stay until onDestroy calls onRequestStarted.
        super.onDestroyView();
        rootView = null;
        if (this.viewHolder != null)
            ((SettingsViewHolder) this.viewHolder).unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null)
            presenter.onRequestCancelled();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null)
            presenter.onRequestFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onRequestStarted();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewHolder = new SettingsViewHolder();

        // host is set before createView, which calls it first.
        if (this.getActivity() instanceof PermissionRationaleListener)
            ((SettingsViewHolder) this.viewHolder).host = (PermissionRationaleListener) this.getActivity();
        this.rootView = ((SettingsViewHolder) this.viewHolder).createView(inflater, container, savedInstanceState);

        // Created after createView, so the presenter receives a holder whose views are already
        // inflated. The holder's click listeners reach it only once presenter is assigned on the
        // next line.
        this.presenter = new SettingsPresenterImpl(this, this.viewHolder);
        ((SettingsViewHolder) this.viewHolder).presenter = this.presenter;

        return rootView;
    }
}
