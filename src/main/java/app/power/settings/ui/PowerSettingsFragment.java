/*
 * Hosts the Power settings screen: onCreateView builds the view, attaches the activity as its host
 * when it implements PermissionRationaleListener, then creates the presenter and hands it to the
 * view as its listener. Lifecycle callbacks are forwarded to the presenter as request events, and
 * onDestroyView makes the view drop its root and listener.
 */
package app.power.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 * This fragment is the "Power" settings screen controller. It creates the view and its presenter and forwards
 * lifecycle events to the presenter.
 */

public class PowerSettingsFragment extends Fragment
{
    public PowerSettingsView view = null;
    public PowerSettingsListener listener = null;
    public View rootView = null;
    public String deviceIdPendingRegistration = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;

        // releaseViews nulls the view's root and listener, so its null-checked tap handlers ignore
        // later taps; the fragment keeps its own presenter reference.
        if (view != null) {
            ((PowerSettingsViewImpl)view).releaseViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing is reported to the presenter as a cancelled request.
        if (listener != null) {
            listener.onRequestCancelled();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each onStart, onPause, onStop run gives the presenter started, cancelled and finished in
        // that order.
        if (listener != null) {
            listener.onRequestFinished();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (listener != null) {
            listener.onRequestStarted();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = new PowerSettingsViewImpl();

        // The host must be set before createView, which calls host.onRationaleRequested before
        // inflating.
        if (getActivity() instanceof PermissionRationaleListener) {
            ((PowerSettingsViewImpl)view).host = (PermissionRationaleListener)getActivity();
        }
        rootView = ((PowerSettingsViewImpl)view).createView(inflater, container, savedInstanceState);
        // The presenter is created once the widgets exist and only then wired into the view; taps
        // before this find a null listener and are ignored.
        listener = new PowerSettingsPresenter(this, view);
        ((PowerSettingsViewImpl)view).listener = listener;

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is not handled; only the presenter's request code is read
        int sendLogRequestCode = PowerSettingsPresenter.REQUEST_CODE;
    }

}
