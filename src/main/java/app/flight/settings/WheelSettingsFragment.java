/*
 * Fragment that hosts the wheel settings screen. It builds a FlightSettingsView, creates a
 * WheelSettingsHandler and stores it in the view, then forwards lifecycle events to the handler.
 * onResume makes the handler acquire the sensor and register itself, onPause makes it release
 * those, and onDestroy detaches it from the fragment and view.
 */
package app.flight.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

public class WheelSettingsFragment extends Fragment
    {
    /**
     * Always holds a FlightSettingsView once the view is created; every cast in this class depends
     * on that.
     */
    public WheelSettingsPresenter presenter = null;
    public WheelSettingsView handler = null;
    public View rootView = null;



    @Override
    public void onAttach(@NonNull Context context)
        {
        super.onAttach(context);
        }



    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState)
        {
        // Start creating the view
        presenter = new FlightSettingsView();
        // The host is set only when getActivity() returns a PermissionRationaleListener.
        if (getActivity() instanceof PermissionRationaleListener)
            ((FlightSettingsView) presenter).host = (PermissionRationaleListener) getActivity();
        // createView runs before the handler exists, so the view's handler reference stays null
        // until it is assigned just below.
        rootView = ((FlightSettingsView) presenter).createView(inflater, parent, savedInstanceState);

        // Prepare to attach to any data sources requested
        handler = new WheelSettingsHandler(this, presenter);
        ((FlightSettingsView) presenter).presenter = handler;

        return rootView;
        }



    @Override
    public void onDestroy()
        {
        super.onDestroy();
        if (handler != null)
            {
            // By now onPause has already released data sources; this call only drops the handler's
            // references to this fragment and its view.
            handler.onRequestStarted();
            }
        }



    @Override
    public void onResume()
        {
        super.onResume();
        if (handler != null)
            {
            // Reacquires sensor data and re-registers the handler each time the screen becomes
            // visible.
            handler.onRequestCancelled();
            }
        }



    @Override
    public void onPause()
        {
        super.onPause();
        if (handler != null)
            {
            // Releases what onResume acquired, so nothing keeps routing device data here while the
            // screen is hidden.
            handler.onRequestFinished();
            }
        }



    @Override
    public void onDetach()
        {
        super.onDetach();
        }



    @Override
    public void onStop()
        {
        super.onStop();
        }



    @Override
    public void onStart()
        {
        super.onStart();
        }



    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The views are released here, while the handler keeps its view reference until onDestroy.
        rootView = null;
        if (presenter != null)
        ((FlightSettingsView)presenter).releaseViews();
    }




    }
