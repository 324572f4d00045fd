package app.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.galmetix.app.gearconfig.R;

import app.bike.sensor.WorkoutUnitPrefs;
import app.permissions.PermissionRationaleListener;

import java.util.Arrays;
import java.util.Collections;

/**
 * Implementation class for MoreScreen interface
 */
public class MoreScreenImpl implements MoreScreen
{
    public View rootView = null;
    public MoreView listener = null;
    public PermissionRationaleListener host = null;
    public TextView versionText;
    public ListView listView;
    /**
     * Unit key the picker opens on; it stays 0 until setUnitValue is called.
     */
    public int unitValue = 0;

    /**
     * Constructor
     */
    public MoreScreenImpl()
    {

    }

    /**
     *  Clean up references to views
     */
    public void clearViews()
    {
        this.versionText = null;
        this.listView = null;

        this.rootView = null;
        // With listener cleared, any click still delivered to the old views is ignored.
        this.listener = null;
    }

    /**
     * Shows the app version text.
     * @param appVersion - version name to display
     */
    public void setAppVersion(String appVersion)
    {
        if (this.versionText != null)
        {
            // versionText is only non-null after createView, which sets rootView in the same step.
            Context context = this.rootView.getContext();
            String versionText = String.format(context.getString(R.string.more_app_version_text), appVersion);
            this.versionText.setText(versionText);
        }
    }

    /**
     * Initializes and sets the window view (screen display).
     * @param inflater - a layout inflater to create view with.
     * @return - view instance that can be used to display a window
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The host is notified before inflation, so setRationalesListener must be called before
        // createView.
        if (this.host != null)
        {
            this.host.onRationaleRequested();
        }

        // Screen rootView (content)
        this.rootView = inflater.inflate(R.layout.fragment_more, container, false);
        this.versionText = (TextView)this.rootView.findViewById(R.id.more_app_version_text);

        this.listView = (ListView)this.rootView.findViewById(R.id.more_list_view);
        // listener is read at click time, so it can be set after createView returns.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (MoreScreenImpl.this.listener != null)
                {
                    MoreScreenImpl.this.listener.onItemClick(position);
                }
            }
        });

        // Sign out button
        Button signoutButton = (Button)this.rootView.findViewById(R.id.more_sign_out_button);
        signoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // No confirmation dialog is shown while no listener is set, so the confirm handler
                // can call the listener directly.
                if (MoreScreenImpl.this.listener != null)
                {
                    // Generate dialog to show signout popup for confirmation
                    AlertDialog.Builder builder = new AlertDialog.Builder(MoreScreenImpl.this.rootView.getContext());
                    builder.setTitle("")
                            .setMessage(MoreScreenImpl.this.rootView.getContext().getString(R.string.more_signout_dialog_title))
                            .setPositiveButton(MoreScreenImpl.this.rootView.getContext().getString(R.string.more_signout_ok_button_title), new SignOutConfirmListener(MoreScreenImpl.this))
                            .setNegativeButton(MoreScreenImpl.this.rootView.getContext().getString(R.string.more_signout_cancel_button_title), new SignOutCancelListener(MoreScreenImpl.this))
                            .setCancelable(true);
                    builder.show();
                }
            }
        });

        return this.rootView;
    }

    /**
     * Displays unit change options menu popup options.
     */
    public void showUnitPopup()
    {
        // Requires createView to have run (rootView) and WorkoutUnitPrefs.unitNames to be non-empty; an
        // empty map makes the key lookups below throw.
        final Dialog choose_unit = new Dialog(this.rootView.getContext());
        choose_unit.setTitle(R.string.more_unit_title);
        choose_unit.setContentView(R.layout.dialog_choose_unit);
        Button unit_set = (Button) choose_unit.findViewById(R.id.unit_dialog_set);
        Button unit_cancel = (Button) choose_unit.findViewById(R.id.unit_dialog_cancel);

        // Unit names as an array so they can be sorted
        String [] unitValues = WorkoutUnitPrefs.unitNames.values().toArray(new String[WorkoutUnitPrefs.unitNames.size()]);

        // Unit keys
        Integer [] unitKeys = WorkoutUnitPrefs.unitNames.keySet().toArray(new Integer[WorkoutUnitPrefs.unitNames.size()]);;

        // Names are sorted Z to A and keys ascending, and the picker shows name i at value min+i.
        // With keys {0,1} and names {"A","B"}, 0 is labelled "B" and 1 is labelled "A".
        Arrays.sort(unitValues, Collections.reverseOrder()); // Sort in reverse order
        Arrays.sort(unitKeys); // Sort the keys in ascending order

        final NumberPicker unitPicker = (NumberPicker)choose_unit.findViewById(R.id.unit_picker);
        // Blocks focus on the picker's text field, so the value can only be changed by scrolling,
        // not typed.
        unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range comes from the smallest and largest keys, so the picker's value is always a
        // key value. Gaps in the keys still get picker positions.
        unitPicker.setMaxValue(unitKeys[unitKeys.length-1]);
        unitPicker.setMinValue(unitKeys[0]);
        unitPicker.setWrapSelectorWheel(false);
        // Wrapping is already off, so a unitValue outside the range is clamped to the nearest end.
        unitPicker.setValue(this.unitValue);
        // NumberPicker requires at least max-min+1 displayed values. The array has one per key, so
        // the keys must be consecutive.
        unitPicker.setDisplayedValues(unitValues);

        unit_set.setOnClickListener(new UnitConfirmListener(this, unitPicker, choose_unit));
        unit_cancel.setOnClickListener(new DialogDismissListener(this, choose_unit));

        choose_unit.show();
    }

    /**
     * Sets the unit value to display for the user.
     * @param newValue - new unit value to set for the display
     */
    public void setUnitValue(int newValue)
    {
        this.unitValue = newValue;
    }

    /**
     * Sets the adapter for the list display.
     * @param adapter - adapter instance to use for the list
     */
    public void setAdapter(ListAdapter adapter)
    {
        if (this.listView != null)
        {
            this.listView.setAdapter(adapter);
        }
    }

    /**
     * Displays a toast message to the user.
     * @param activity - activity to show the message in
     * @param message - text of the message
     */
    public void displayToastMessage(Activity activity, String message)
    {
        // Flash a subtle message.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /*
     * Update the title of the toolbar.
     */
    public void updateToolbarTitle()
    {
        // Does nothing before createView or without a rationale host.
        if (this.host != null && this.rootView != null)
        {
            Context context = this.rootView.getContext();
            String title = context.getString(R.string.more_app_bar_title);
            // The title string is passed through the host's onPermissionDenied, then
            // onRationaleRequested is called.
            this.host.onPermissionDenied(title);
            this.host.onRationaleRequested();
        }
    }

    /**
     * Sets the home and up display options of the action bar.
     * @param visible - when true, home and up are not shown.
     * @param actionBar - instance of ActionBar.
     */
    public void applyToolbarVisibility(Boolean visible, ActionBar actionBar)
    {
        if (this.host != null && this.rootView != null)
        {
            // The flag is inverted: true hides home and up, false shows them.
            actionBar.setDisplayHomeAsUpEnabled(!visible);
            actionBar.setDisplayShowHomeEnabled(!visible);
        }
    }

    /**
     * Sets the listener for GUI events.
     */
    public void setAppMessageListener(MoreView listener)
    {
        this.listener = listener;
    }

    /**
     * Sets listener for the rationales messages
     * @param listener - listener to receive events.
     */
    public void setRationalesListener(PermissionRationaleListener listener)
    {
        this.host = listener;
    }
}
