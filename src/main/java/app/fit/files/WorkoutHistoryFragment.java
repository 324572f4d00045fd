/*
 * View holder for the workout history screen, not itself an Android Fragment. onCreateView
 * inflates the layout and binds the list and its empty placeholder, setAdapter fills the list,
 * updateEmptyState switches the placeholder, and onDestroyView drops the view references. A
 * non-null rootView is how applyLockState and refreshTitle tell that the views exist, while host
 * stays set across view teardown.
 */
package app.fit.files;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.snackbar.Snackbar;

import app.permissions.PermissionRationaleListener;

public class WorkoutHistoryFragment implements FitManagerContract {

    public View rootView = null;

    public RecyclerView historyList;
    public FileActionListener workoutView = null;
    public PermissionRationaleListener host = null;

    public RelativeLayout emptyView;
    public Snackbar snackbar;

    /**
     * locked false shows the up arrow and home icon and true hides both; locked must not be null,
     * because comparing it with false unboxes it.
     */
    public void applyLockState(Boolean locked, ActionBar actionBar) {
        if(host != null && rootView != null) {
            actionBar.setDisplayHomeAsUpEnabled(locked == false);
            actionBar.setDisplayShowHomeEnabled(locked != true);
        }
    }


    /**
     * Needs an adapter on the list: with 0 items the placeholder shows, and with any items it is
     * hidden.
     */
    public void updateEmptyState() {
        if((emptyView != null) && (historyList != null) && (historyList.getAdapter() != null)) {
            emptyView.setVisibility(historyList.getAdapter().getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Lists the adapter's files one under another.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter, Context context) {
        if (historyList != null) {
            historyList.setLayoutManager(new LinearLayoutManager(context));
            historyList.setAdapter(adapter);
        }
    }

    /**
     * Passes the screen title to the host through onPermissionDenied, then calls
     * onRationaleRequested.
     */
    public void refreshTitle() {
        if(host != null && rootView != null) {
            String title = rootView.getContext().getString(R.string.wokrout_history_app_bar_title);
            host.onPermissionDenied(title);
            host.onRationaleRequested();
        }
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        workoutView = null;
        emptyView = null;
        // The adapter is detached from the list before the list reference is dropped.
        if (historyList != null) {
            historyList.setAdapter(null);
        }
        historyList = null;
        snackbar = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(host != null) {
            host.onRationaleRequested();
        }
        rootView = inflater.inflate(R.layout.fragment_workout_history, container, false);
        emptyView  = rootView.findViewById(R.id.no_history_view);
        historyList = rootView.findViewById(R.id.workout_history_recycleview);

        return rootView;
    }

}
