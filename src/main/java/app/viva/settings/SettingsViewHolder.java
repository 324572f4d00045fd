/*
 * Builds the settings layout and wires each of its four buttons to the matching SettingsPresenter
 * call, checking presenter for null at click time. It also gives the presenter helpers for the
 * not-connected message, the action bar home-up toggle and a title refresh through the host
 * activity's PermissionRationaleListener. The fragment sets host before createView and presenter
 * after it. unbind clears rootView and presenter when the fragment's view is destroyed.
 */
package app.viva.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import app.permissions.PermissionRationaleListener;

public class SettingsViewHolder implements SettingsView  {
    public View rootView = null;
    public SettingsPresenter presenter = null;
    public PermissionRationaleListener host = null;

    public TextView firmwareVersionLabel;
    public TextView nameLabel;

    public Button firmwareUpdateButton;
    public Button downloadButton;
    public Button nameChangeButton;

    public Button passthroughButton;

    /**
     * hasItems false shows the home-as-up arrow and home icon, and true hides both. Nothing
     * happens without host or rootView, and unbind clears rootView.
     */
    public void updateActionBar(Boolean hasItems, androidx.appcompat.app.ActionBar actionBar) {
        if (host == null || rootView == null)
            return;

        actionBar.setDisplayHomeAsUpEnabled(!hasItems);
        actionBar.setDisplayShowHomeEnabled(!hasItems);
    }
    /**
     * The presenter calls this whenever one of its connection checks fails.
     */
    public void showNotConnectedMessage() {
        app.util.MapBuilder.showMessage(rootView, R.string.viva_settings_viva_not_connected_msg, 0);
    }
    public void updateActionBarTitle() {


        // Reads the app bar title from resources and passes it to host.onPermissionDenied, then
        // calls host.onRationaleRequested. Skipped when host or rootView is missing.
        if (host == null || rootView == null)
            return;

        String _title;

        _title = rootView.getContext().getString(R.string.viva_settings_app_bar_title);

        host.onPermissionDenied(_title);
        host.onRationaleRequested();
    }

    /**
     * Listeners stay attached but then find presenter null. sendText skips its
     * view update once rootView is null.
     */
    public void unbind() {
        this.rootView = null;
        this.presenter = null;
    }

    /**
     * host, when set, is called first. Buttons missing from the layout stay null and get no
     * listener.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (host != null)
            host.onRationaleRequested();

        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to container.
        rootView = inflater.inflate(R.layout.fragment_viva_settings, container, false);

        // A label missing from the layout stays null; the presenter checks for null before calling
        // setText.
        firmwareVersionLabel = rootView.findViewById(R.id.viva_firmware_version_label);
        nameLabel = rootView.findViewById(R.id.viva_name_label);

        nameChangeButton = (Button) rootView.findViewById(R.id.viva_name_change_button);
        // presenter is still null while createView runs. The fragment assigns it right after this
        // returns, before any click can reach these listeners.
        if (nameChangeButton != null) {
            nameChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null)
                        presenter.onNameChangeClicked();
                }
            });
        }

        firmwareUpdateButton = rootView.findViewById(R.id.viva_firmware_update_button);
        if (firmwareUpdateButton != null) {
            firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null)
                        presenter.onFirmwareUpdateClicked();
                }
            });
        }

        passthroughButton = rootView.findViewById(R.id.viva_passthrough_settings_button);
        if (passthroughButton != null) {
            passthroughButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null)
                        presenter.onPassthroughClicked();
                }
            });
        }


        downloadButton = rootView.findViewById(R.id.viva_activity_download_button);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null)
                        presenter.onActivityDownloadClicked();
                }
            });
        }


        return this.rootView;
    }

}
