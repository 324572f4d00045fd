/*
 * Builds the troubleshoot screen and the dialogs behind its scale factor button. Tapping the
 * button opens a confirmation dialog whose message contains a clickable help link, and confirming
 * hands off to ScaleEditDialogListener for the editing dialog. Other classes fill the fields: the
 * fragment sets host and controller, and the controller sets scaleFactor and activity on resume.
 * The dialog listeners read controller only when they fire, so clearing it in releaseViews makes
 * their actions do nothing.
 */
package app.flight.troubleshoot;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.permissions.PermissionRationaleListener;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.ContextThemeWrapper;

public class ScaleDialogView implements ScaleUi
{
    public View rootView = null;
    public ScaleActions controller = null;
    public PermissionRationaleListener host = null;
    public Button scaleButton = null;
    public float scaleFactor = 0f;
    public Activity activity = null;

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Notifies the host before inflating, but only if a host has been set.
        if (host != null)
            host.onRationaleRequested();

        rootView = inflater.inflate(R.layout.fragment_flight_troubleshoot, container, false);

        scaleButton = rootView.findViewById(R.id.flight_scale_factor_button);
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Copies the scale and activity as they are at tap time, so the edit dialog shows
                // the value from this tap.
                float scale = scaleFactor;
                Activity a = activity;

                // Uses the button's context when no activity has been set.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(a != null ? a : view.getContext(), R.style.AlertDialogStyle));
                builder.setTitle(rootView.getContext().getString(R.string.flight_troubleshoot_scale_factor_confirm_title));
                builder.setMessage(rootView.getContext().getString(R.string.flight_troubleshoot_scale_factor_description));
                builder.setPositiveButton(rootView.getContext().getString(R.string.flight_troubleshoot_scale_factor_positive_button_title), new ScaleEditDialogListener(ScaleDialogView.this, scale, a));
                builder.setNegativeButton(rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle), new CloseListener(ScaleDialogView.this));
                // The dialog cannot be cancelled, so only its two buttons close it.
                builder.setCancelable(false);
                AppCompatDialog infoDialog = builder.show();

                if (infoDialog != null) {
                    TextView messageView = infoDialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        String textToLinkify = messageView.getText().toString();

                        ClickableSpan link = new HelpLinkSpan(ScaleDialogView.this);

                        SpannableString spString = new SpannableString(textToLinkify);

                        // the word "here" in the message links to the help article
                        int start = textToLinkify.indexOf("here");
                        // The span runs from the first "here" to the end of the last one. In "Tap
                        // here for details", start and end are both 4, so it covers 4 to 8; with
                        // two occurrences, the text between them is linked too. indexOf also
                        // matches inside longer words.
                        if (start != -1) {
                            int end = textToLinkify.lastIndexOf("here");

                            spString.setSpan(link, start, end + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            messageView.setText(spString);
                            // LinkMovementMethod is what lets the span receive taps.
                            messageView.setMovementMethod(LinkMovementMethod.getInstance());

                            if (a != null) {
                                if (a.getResources() != null)
                                    messageView.setLinkTextColor(a.getResources().getColor(R.color.colorAccent));
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    public void updateTitle()
    {
        // Does nothing until both a host and the inflated view exist; it passes the app bar title
        // to the host, then calls onRationaleRequested.
        if(host != null && rootView != null) {
            host.onPermissionDenied(rootView.getContext().getString(R.string.fliiiight_configs_app_bar_title));
            host.onRationaleRequested();
        }
    }

    public void configureDialog(Boolean configure, androidx.appcompat.app.ActionBar actionBarHandle) {
        if(host != null && rootView != null) {
            // Passing false shows the home button with the up arrow; passing true hides both.
            actionBarHandle.setDisplayHomeAsUpEnabled(!configure);
            actionBarHandle.setDisplayShowHomeEnabled(!configure);
        }
    }

    /**
     * Drops the view, controller and activity references, but keeps host, scaleButton and
     * scaleFactor.
     */
    public void releaseViews() {
        rootView = null;
        controller = null;
        activity = null;
    }
}
