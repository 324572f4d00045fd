package app.account.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 *  Fragment that manages flow for pulling up the user profile View
 *
 */


public class EditProfileFragment extends Fragment {


    /**
     * Only ever assigned a ProfileView, and every use casts back to it.
     */
    public EditProfilePresenter view = null;
    public EditProfileListener listener = null;
    public View rootView = null;


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears this fragment's own reference to the inflated view and detaches the ProfileView
        // as well.
        this.rootView = null;
        if(view != null){
            ((ProfileView)view).detach();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Lifecycle callback that loads the user profile data
     */
    @Override
    public void onStart() {
        super.onStart();
        // The listener is null until onCreateView builds the model, so this is skipped before that.
        if(listener != null) {
            listener.loadProfile();
        }
    }

    /**
     * Callback for resumption of Fragment that lets the listener/model perform resume related tasks
     */
    @Override
    public void onResume() {
        super.onResume();
        if(listener != null){
            // onResume also calls refreshFromStore, so with the loadProfile call above the refresh
            // runs twice when both callbacks fire.
            listener.onResume();
        }
    }

    /**
     * Callback when Fragment is paused with callback
     * for listener/model to perform any pause related tasks as well
     */
    @Override
    public void onPause() {
        super.onPause();
        if(listener != null){
            listener.onPause();
        }
    }

    /**
     * Callback when system wants to draw the fragment's view for installment into the activity's view
     * heirachy, called after creation
     * @param inflater - inflater used to program the view based on an xml spec
     * @param container - xml spec view inflation template
     * @param savedInstanceState - none
     * @return - inflated view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState) {

        //instantiate/create profile view/presenter
        view = new ProfileView();

        //hand the activity to the view when it can serve as toolbar listener
        if(this.getActivity() instanceof PermissionRationaleListener){
            ((ProfileView)view).screen = (PermissionRationaleListener)this.getActivity();
        }

        //have view draw onto its view from the xml layout's view heirarchy
        rootView = ((ProfileView)view).createView(inflater, container, savedInstanceState);

        //create model for coordinating ProfileView changes
        listener = new EditProfileModel(this, view);
        ((ProfileView)view).profileListener = listener;

        // The toolbar listener is set before createView and the model after it, in the same order
        // as ForgotPasswordFragment.
        return rootView;
    }


    /**
     * Callback that warns when the view hierarchy is being flushed with callback
     * for listener/model to do the same
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(listener != null){
            // The model clears its fragment and view, so later network callbacks skip the view
            // updates.
            listener.onViewDestroyed();
        }
    }

}
