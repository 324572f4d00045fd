/*
 * A fragment that connects a ScaleDialogView to a ScaleController and forwards lifecycle events to
 * the controller. Resume reloads the sensor and refreshes the view, destroy makes the controller
 * drop its fragment and UI references, and destroying the view releases the dialog view's
 * references.
 */
package app.flight.troubleshoot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

public class TroubleshootFragment extends Fragment
{
    public ScaleUi ui = null;
    public ScaleActions controller = null;
    public View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ui = new ScaleDialogView();

        // cast is safe
        if(getActivity() instanceof PermissionRationaleListener)
            ((ScaleDialogView) ui).host = (PermissionRationaleListener)getActivity();

        // The view is created before the controller exists, so createView runs while controller is
        // still null; it is assigned just after.
        rootView = ((ScaleDialogView) ui).createView(inflater, container, savedInstanceState);
        controller = new ScaleController(this, ui);
        ((ScaleDialogView) ui).controller = controller;

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(controller != null) {
            // ScaleController's handler for this call is empty.
            controller.onRequestFinished();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(controller != null) {
            controller.onRequestCancelled();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(controller != null)
            controller.onRequestStarted();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        rootView = null;

        if (ui != null) {
            ((ScaleDialogView) ui).releaseViews();
        }
    }

}
