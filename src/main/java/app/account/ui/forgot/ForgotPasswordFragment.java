package app.account.ui.forgot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 *  Fragment that manages flow for pulling up password reset View when a user has forgotten their
 *  password
 *
 */

public class ForgotPasswordFragment extends Fragment {


    /**
     * Only ever assigned a ForgotPasswordForm, and every use casts back to it.
     */
    public ForgotPasswordPresenter view = null;
    public ForgotPasswordListener listener = null;

    public View fragView = null;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After clear() the form's listener is null, so a late submit click does nothing.
        fragView = null;
        if(view != null){
            ((ForgotPasswordForm)view).clear();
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

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Callback for resumption of Fragment that lets the listener/model perform resume related tasks
     */
    @Override
    public void onResume() {
        super.onResume();
        // The model is null until onCreateView has built it, so calls before that are skipped.
        if(listener != null){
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
        // ForgotPasswordModel's onPause is empty, and the call only keeps the PageListener
        // contract.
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

        //instantiate/create forgot password form/presenter
        view = new ForgotPasswordForm();

        //hand the activity to the form when it can serve as toolbar listener
        if(this.getActivity() instanceof PermissionRationaleListener){
            ((ForgotPasswordForm)view).listenerToolbar = (PermissionRationaleListener)this.getActivity();
        }

        //have form draw onto its view from the xml layout's view heirarchy
        fragView = (((ForgotPasswordForm)view).createView(inflater, container, savedInstanceState));

        //create model for coordinating ForgotPasswordForm view changes
        listener = new ForgotPasswordModel(this, view);
        ((ForgotPasswordForm)view).listener = listener;

        // The toolbar listener is assigned before createView because createView calls it at once.
        // The model is attached only after rootView exists.
        return fragView;
    }


    /**
     * Callback that warns when the view hierarchy is being flushed with callback
     * for listener/model to do the same
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The model drops its fragment and view, so later network errors skip the form.
        if(listener != null) {
            listener.onViewDestroyed();
        }
    }

}
