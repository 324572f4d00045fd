/*
 * Holds the device-scan screen's widgets and forwards user actions to a DeviceScanListener: the
 * scan button calls refresh, a swipe calls reset and a list tap calls onDeviceItemClicked. The
 * presenter calls back into it for toasts, the already-added dialog, the title and the action bar,
 * and it reads deviceListView and swipeRefresh directly. Methods that use rootView need
 * onCreateView to have run and onDestroyView not yet, since that method clears rootView and
 * listener.
 */
package app.device.host;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.ActionBar;

import app.permissions.PermissionRationaleListener;
import app.scan.DeviceListAdapter;

public class DeviceScanView implements HostPresenter {

    public View rootView = null;
    public DeviceScanListener listener = null;
    public PermissionRationaleListener titleSetter = null;
    public ListView deviceListView = null;
    public Button scanButton;
    public SwipeRefreshLayout swipeRefresh = null;

    /**
     * Applies only while a titleSetter and root view exist; t true hides the home and up display,
     * false shows it.
     */
    public void setActionBarState(Boolean t, ActionBar actionBar) {
        if (titleSetter != null && rootView != null) {
            actionBar.setDisplayHomeAsUpEnabled(!t);
            actionBar.setDisplayShowHomeEnabled(!t);
        }
    }

    /**
     * Hands the title string to titleSetter through onPermissionDenied and then calls
     * onRationaleRequested; does nothing without a titleSetter or a root view.
     */
    public void updateTitle() {
        PermissionRationaleListener permissionRationaleListener = titleSetter;
        if (permissionRationaleListener != null) {
            View view = rootView;
            if (view != null) {
                String string = view.getContext().getString(R.string.device_scan_app_bar_title);
                permissionRationaleListener.onPermissionDenied(string);
                titleSetter.onRationaleRequested();
            }
        }
    }

    /**
     * Clearing listener turns pending click and dialog callbacks into no-ops; the widget fields
     * keep their references.
     */
    public void onDestroyView() {
        rootView = null;
        listener = null;
    }

    public void showToast(String message) {
        Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();

    }

    /**
     * The side word is "drive" for crankSide 0 and "non-drive" for every other value, including -1
     * and 255, and is formatted into the message. Continue passes the device to
     * listener.handleEvent. Cancel, or back since the dialog is cancelable, only dismisses it.
     */
    public void showAlreadyAddedDialog(DeviceListAdapter.DeviceItem _device) {
        String sd = "";
        if (_device.crankSide == 0)
            sd = "drive";
        else
            sd = "non-drive";
        // A final copy lets the anonymous click listener capture the device.
        final DeviceListAdapter.DeviceItem device = _device;

        AlertDialog.Builder dialogBox = new AlertDialog.Builder(rootView.getContext());
        dialogBox.setTitle("");
        dialogBox
                .setMessage(String.format(rootView.getContext().getString(R.string.device_scan_already_added_device), sd))
                .setPositiveButton(rootView.getContext().getString(R.string.device_already_added_continue), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.handleEvent(device);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(rootView.getContext().getString(R.string.device_already_added_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel dialog
                        dialog.dismiss();
                    }
                }).setCancelable(true);
        AlertDialog alert = dialogBox.create();
        alert.show();

    }
    /**
     * Wires the scan button to refresh, swipe to reset, and item clicks to onDeviceItemClicked.
     * deviceListView stays null if the list view is missing from the layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_scan, container, false);
        scanButton = rootView.findViewById(R.id.scan_device_button);
        if (scanButton != null) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.refresh();
                    }
                }
            });
        }
        swipeRefresh = rootView.findViewById(R.id.device_scan_swipe_refresh);
        // A pull calls listener.reset, when a listener is set.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.reset();
                }
            }
        });
        ListView selectedDeviceList = rootView.findViewById(R.id.device_scan_list);
        if (selectedDeviceList != null) {
            selectedDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Passes the ListView's checked item count along with the tapped position.
                public void onItemClick(AdapterView<?> adapterParent, View clickedView, int position, long id) {
                    if (listener != null) {
                        listener.onDeviceItemClicked(position, ((ListView) adapterParent).getCheckedItemCount());
                    }
                }
            });
            deviceListView = selectedDeviceList;
        }
        return rootView;
    }
}
