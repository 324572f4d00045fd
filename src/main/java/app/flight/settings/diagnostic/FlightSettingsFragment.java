/*
 * Hosts the flight diagnostic screen and drives its presenter from the fragment lifecycle.
 * onCreateView builds a FlightDiagnosticView, builds a FlightPresenter around it and links the
 * two. After that, onResume and onPause attach and detach the presenter, onDestroyView releases
 * the view, and onDestroy drops the presenter's screen references.
 */
package app.flight.settings.diagnostic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

public class FlightSettingsFragment extends Fragment {

    /**
     * Holds the FlightDiagnosticView made in onCreateView; the methods cast it back to that type.
     */
    public FlightView view = null;
    public FlightControl control = null;
    public View rootView = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.control != null)
            this.control.onRequestStarted();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        if (this.view != null)
            ((FlightDiagnosticView) this.view).releaseViews();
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
        // Runs after onCreateView, so control is set here and the presenter attaches to the
        // sensor.
        if (this.control != null)
            this.control.onRequestCancelled();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.control != null)
            this.control.onRequestFinished();
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        this.view = new FlightDiagnosticView();
        // The host is set before createView, so createView can notify it.
        if (getActivity() instanceof PermissionRationaleListener)
            ((FlightDiagnosticView) this.view).host = (PermissionRationaleListener) getActivity();

        this.rootView = ((FlightDiagnosticView) this.view).createView(paramLayoutInflater, paramViewGroup, paramBundle);
        // The presenter is made after inflation and then handed to the view; until then, its
        // button handlers see a null control.
        this.control = new FlightPresenter(this, this.view);
        ((FlightDiagnosticView) this.view).control = (FlightPresenter) this.control;

        return this.rootView;
    }
}
