/*
 * Hosts the feature purchase screen and ties its lifecycle to the presenter. onCreateView builds
 * the screen and the presenter and links them to each other. onStart pushes the stored catalog
 * items and checkout ids into the presenter and rebuilds its cart and store client. onStop and
 * onDestroy forward to the presenter's request callbacks, and onDestroyView releases the screen's
 * view and presenter references.
 */
package app.feature.purchase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.permissions.PermissionRationaleListener;

public class PurchaseFragment extends Fragment
{
    // Methods
    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // Release the presenter's references
        if (presenter != null)
        {
            // In the presenter this call nulls its fragment and screen references, so it stops
            // reaching the UI.
            presenter.onRequestStarted();
        }
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();

        // Detach root view
        rootView = null;

        // Release UI resources
        if (screen != null)
        {
            ((PurchaseScreenImpl)screen).release();
        }
    }

    @Override public void onDetach()
    {
        super.onDetach();
    }

    @Override public void onPause()
    {
        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onStop()
    {
        super.onStop();

        // Notify the presenter that the fragment stopped
        if (presenter != null)
        {
            presenter.onRequestFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        screen = new PurchaseScreenImpl();
        // The host is assigned before createView, which notifies the host only when it is already
        // set.
        if (getActivity() instanceof PermissionRationaleListener)
        {
            ((PurchaseScreenImpl)screen).host = (PermissionRationaleListener)getActivity();
        }
        rootView = ((PurchaseScreenImpl)screen).createView(inflater, container, savedInstanceState);

        // Instantiate Presenter and pass it to the UI
        presenter = new PurchasePresenter(this, screen);
        ((PurchaseScreenImpl)screen).presenter = presenter;

        // View is ready for display
        return rootView;
    }

    @Override public void onStart()
    {
        super.onStart();

        // Restore state on presenter
        if (presenter != null)
        {
            presenter.setItems(items);
            presenter.setCheckoutIds(serialNumber, productId);
            // Rebuilds the cart, adapter and store client on every start, so earlier selections
            // are discarded and a new catalog request is sent.
            presenter.onRequestCancelled();
        }
    }

    // Members
    public View              rootView  = null;
    public PurchaseScreen    screen    = null;
    public PurchaseView      presenter = null;

    // Catalog items and checkout information
    public List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    public String                 serialNumber = null;
    public String                 productId    = null;
}
