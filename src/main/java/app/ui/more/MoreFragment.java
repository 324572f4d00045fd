package app.ui.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 * Fragment class for management of the more page in navigation drawer
 */
public class MoreFragment extends Fragment
{

    /**
     * Holds various views that MoreFragment is using.
     */
    public MoreScreen screen = null;

    /**
     * Instance of the presenter represented by MoreView.
     * This presenter connects screen and a fragment which might change states.
     */
    public MoreView presenter = null;

    /**
     * The view to initialize screen with.
     */
    public View view = null;

    /**
     * Default constructor
     */
    public MoreFragment()
    {

    }

    /**
     * Called by framework when fragment view is created.
     * @param inflater - a LayoutInflater instance this method can use.
     * @param container - a parent view that the fragment UI should attach to.
     * @param savedInstanceState - bundle object containing previously saved activity state (if any)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Screen instance
        this.screen = new MoreScreenImpl();

        // Host that displays view for a fragment
        if (this.getActivity() instanceof PermissionRationaleListener)
        {
            ((MoreScreenImpl)this.screen).setRationalesListener((PermissionRationaleListener)this.getActivity());
        }

        // Initialize the view
        this.view = ((MoreScreenImpl)this.screen).createView(inflater, container, savedInstanceState);

        // Init presenter
        this.presenter = new MorePresenter(this, this.screen);
        ((MoreScreenImpl)this.screen).setAppMessageListener(this.presenter);

        // The rationale listener must be attached before createView, which notifies it. The
        // presenter is created after the view and then set as the click listener, so each new view
        // gets a fresh screen and presenter.
        return this.view;
    }

    /**
     * Called by framework if fragment view has been created and is visible to the user.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Called by framework if fragment is being paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (this.presenter != null)
        {
            // The presenter keeps its adapter and references while paused. onRequestFinished has
            // an empty body.
            this.presenter.onRequestFinished();
        }
    }

    /**
     * Called by framework if fragment is resumed and is interacting with the user.
     */
    @Override
    public void onResume()
    {
        if (this.presenter != null)
        {
            // Runs before super.onResume on every resume: it rebuilds the list adapter and
            // refreshes the toolbar, unit value and version text. It needs a presenter that still
            // holds its fragment.
            this.presenter.onRequestCancelled();
        }

        super.onResume();
    }

    /**
     * Called by framework if fragment view is no longer visible to the user.
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Called by framework if fragment view has been destroyed.
     */
    @Override
    public void onDestroyView()
    {
        // Releases the screen's views and listener. The presenter keeps its own screen reference
        // until onDestroy.
        super.onDestroyView();

        // View no longer exist - dump reference
        this.view = null;

        // Cleanup
        if (this.screen != null)
        {
            ((MoreScreenImpl)this.screen).clearViews();
        }

        // Dump screen reference as well
        this.screen = null;
    }

    /**
     * Called by framework if fragment is no longer associated with the hosting activity.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Called by framework if fragment instance is about to be destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (this.presenter != null)
        {
            // Drops the presenter's fragment and screen references. After this, clicks and unit
            // selections do nothing, and onRequestCancelled must not be called again.
            this.presenter.onRequestStarted();
        }

        super.onDestroy();
    }
}
