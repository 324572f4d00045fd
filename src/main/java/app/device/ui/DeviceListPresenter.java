/*
 * Owns the device list screen. createView inflates the layout, keeps the root, placeholder and
 * list views, and routes add-button and item clicks to listener. The other methods act on those
 * stored views: a single progress dialog, toasts, the zero confirmation dialog and title updates
 * through navigator, until releaseViews drops them. Several methods read rootView unchecked, so
 * they need createView to have run and releaseViews not to have followed; listener and navigator
 * are assigned from outside.
 */
package app.device.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galmetix.app.gearconfig.R;

import app.permissions.PermissionRationaleListener;
import androidx.appcompat.app.ActionBar;

public class DeviceListPresenter implements DeviceScreen {
        public RelativeLayout noDeviceView;
        public ListView deviceList;
        public View rootView = null;
        /**
         * Every click handler rereads this field at click time, so assigning it after createView
         * still takes effect and nulling it silences the handlers.
         */
        public ListController listener = null;
        /**
         * setCheckState and updateTitle do nothing while this or rootView is null.
         */
        public PermissionRationaleListener navigator = null;
        /**
         * At most one progress dialog is tracked here; showProgress replaces it and hideProgress
         * clears it.
         */
        public ProgressDialog progressDialog = null;

        public void setCheckState(Boolean allowed, ActionBar fragment) {
            // allowed is unboxed, so it must not be null; allowed=false enables both the up arrow
            // and the home icon, true disables both.
            if (this.navigator != null && this.rootView != null) {
                fragment.setDisplayHomeAsUpEnabled(!allowed);
                fragment.setDisplayShowHomeEnabled(!allowed);
            }
        }

        /**
         * navigator is kept and any progress dialog is dismissed. Clicks that arrive after this
         * find a null listener and do nothing.
         */
        public void releaseViews() {
            hideProgress();
            this.rootView = null;
            this.listener = null;
            this.deviceList = null;
            this.noDeviceView = null;
        }

        /**
         * The dialog is not cancelable, so only its buttons close it; OK dismisses and then
         * confirms, Cancel only dismisses. Needs rootView for its context and strings.
         */
        public void showZeroConfirmDialog() {
            String message = this.rootView.getContext().getString(R.string.cpdata_zero_instruct);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.rootView.getContext(), R.style.AlertDialogStyle));
            builder.setTitle(R.string.cpdata_zero_title).setMessage(message).setPositiveButton(this.rootView.getContext().getString(R.string.cpdata_zero_ok_buttontitle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    // Rereading the field means a release while the dialog is open makes OK only
                    // close it.
                    ListController listener = DeviceListPresenter.this.listener;
                    if (listener != null) {
                        listener.onZeroConfirm();
                    }
                }
            }).setNegativeButton(this.rootView.getContext().getString(R.string.cpdata_zero_cancel_buttontitle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            }).setCancelable(false);
            builder.show();
        }

        /**
         * Does nothing before createView, after releaseViews, or without a navigator; the title
         * text comes from the root view's context.
         */
        public void updateTitle() {
            if (this.navigator != null && this.rootView != null) {
                this.navigator.onPermissionDenied(this.rootView.getContext().getString(R.string.device_app_bar_title));
                this.navigator.onRationaleRequested();
            }
        }

        /**
         * Example: an adapter with 3 items gives 8 (View.GONE) and one with 0 gives 0
         * (View.VISIBLE). Skipped when there is no list or adapter; noDeviceView is used
         * unchecked, so it must exist whenever the list has an adapter.
         */
        public void updateEmptyState() {
            ListView listView = this.deviceList;
            if (listView != null && listView.getAdapter() != null) {
                // show the empty placeholder only when the list has no entries
                this.noDeviceView.setVisibility(this.deviceList.getAdapter()
                        .getCount() > 0 ? 8 : 0);
            }
        }

        /**
         * Any open dialog is dismissed first so only one is tracked; the new one is indeterminate,
         * untitled and not cancelable, so it stays until hideProgress, showError or releaseViews.
         * Requires rootView.
         */
        public void showProgress(String str) {
            ProgressDialog progressDialog2 = this.progressDialog;
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
                this.progressDialog = null;
            }
            this.progressDialog = new ProgressDialog(this.rootView.getContext(), R.style.AlertDialogStyle);
            this.progressDialog.setTitle(null);
            this.progressDialog.setMessage(str);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        /**
         * The progress dialog is closed before the message appears as a short toast (duration 0 is
         * Toast.LENGTH_SHORT).
         */
        public void showError(String str) {
            hideProgress();
            Toast.makeText(this.rootView.getContext(), str, 0).show();
        }

        /**
         * With no dialog open the field is null and nothing happens, so a second call does
         * nothing.
         */
        public void hideProgress() {
            ProgressDialog progressDialog2 = this.progressDialog;
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
                this.progressDialog = null;
            }
        }

        /**
         * Inflates fragment_device without attaching it to the parent and stores the root, which
         * later methods read for their context.
         */
        public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_device, viewGroup, false);
            Button button = (Button) this.rootView.findViewById(R.id.add_device_button);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time, so clicks after releaseViews do nothing.
                        ListController listener = DeviceListPresenter.this.listener;
                        if (listener != null) {
                            listener.onAddDevice();
                        }
                    }
                });
            }
            this.noDeviceView = (RelativeLayout) this.rootView.findViewById(R.id.no_device_view);
            // A layout without the list leaves deviceList null, which updateEmptyState then skips.
            this.deviceList = (ListView) this.rootView.findViewById(R.id.device_list);
            ListView listView = this.deviceList;
            if (listView != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Position and id are not passed on; onItemClick gets no arguments.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        ListController listener = DeviceListPresenter.this.listener;
                        if (listener != null) {
                            listener.onItemClick();
                        }
                    }
                });
            }
            return this.rootView;
        }
    }
