package app.flight.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 * Builds the wheel settings screen through a FlightSettingsView and forwards lifecycle callbacks
 * to a WheelSettingsHandler.
 */
public class WheelSettingsFragment extends Fragment
    {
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
        // The host is set only when j() returns a PermissionRationaleListener.
        if (j() instanceof PermissionRationaleListener)
            ((FlightSettingsView) presenter).host = (PermissionRationaleListener) j();
        rootView = ((FlightSettingsView) presenter).createView(inflater, parent, savedInstanceState);

        // Prepare to attach to any data sources requested
        handler = new WheelSettingsHandler(this, presenter);
        ((FlightSettingsView) presenter).handler = handler;

        return rootView;
        }



    /**
     * The null check covers calls that arrive before onCreateView has created the handler.
     */
    @Override
    public void z()
        {
        super.z();
        if (handler != null)
            {
            handler.onRequestStarted();
            }
        }



    @Override
    public void E()
        {
        super.E();
        if (handler != null)
            {
            handler.onRequestCancelled();
            }
        }



    @Override
    public void F()
        {
        super.F();
        if (handler != null)
            {
            handler.onRequestFinished();
            }
        }



    @Override
    public void B()
        {
        super.B();
        }



    @Override
    public void C()
        {
        super.C();
        }



    @Override
    public void D()
        {
        super.D();
        }



    /**
     * Drops the root view and has the presenter release its views.
     */
    @Override
    public void A()
    {
        super.A();
        rootView = null;
        if (presenter != null)
        ((FlightSettingsView)presenter).releaseViews();
    }




    }
