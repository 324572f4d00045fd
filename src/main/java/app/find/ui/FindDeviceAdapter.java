/*
 * Shows devices as RecyclerView rows, each a map with device_name, device_status and device_serial
 * keys. LOST rows get the accent background and all others get grey. A row click goes through the
 * fragment field, which must be a FindPresenter, to reach that presenter's adapter, host fragment
 * and FindView. It then asks in a dialog whether to flip the device between FOUND and LOST.
 * ConfirmClickListener and DismissClickListener receive the view, and the confirm listener also
 * receives the serial.
 */
package app.find.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galmetix.app.gearconfig.R;

import java.util.HashMap;
import java.util.List;

public class FindDeviceAdapter extends RecyclerView.Adapter<FindDeviceAdapter.FindDeviceViewHolder> {

    /**
     * The row click casts the assigned value to FindPresenter, so only a FindPresenter can be
     * stored in fragment.
     */
    public interface FindDeviceListener {

    }

    public FindDeviceListener fragment = null;
    public LayoutInflater inflater;
    /**
     * Each map must hold non-null device_status and device_name values, because binding compares
     * and upper-cases both.
     */
    public List<HashMap<String, String>> devices;

    //constructor
    public FindDeviceAdapter(Context context, List<HashMap<String, String>> data) {
        inflater = LayoutInflater.from(context);
        this.devices = data;
    }

    @Override
    public FindDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.find_list_item, parent, false);
        FindDeviceViewHolder vh = new FindDeviceViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(FindDeviceViewHolder holder, int i) {
        String status = devices.get(i).get("device_status");
        String name = devices.get(i).get("device_name");

        // Only LOST changes the look; FOUND and any other status get the same grey shape.
        if (status.equals("LOST")) {
            holder.layout.setBackgroundResource(R.drawable.accent_button_shape);
        } else if (status.equals("FOUND")) {
            holder.layout.setBackgroundResource(R.drawable.grey_button_shape);
        } else {
            holder.layout.setBackgroundResource(R.drawable.grey_button_shape);
        }

        // The upper-cased status fills the localized template; for example, a status of lost is
        // shown as LOST.
        String statusLine = String.format(inflater.getContext().getString(R.string.find_list_device_status_text), status.toUpperCase());
        holder.statusText.setText(statusLine);
        holder.nameText.setText(name.toUpperCase());
    }


    // total number of rows
    @Override
    public int getItemCount() {
        return devices.size();
    }

    public class FindDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout layout;
        public TextView statusText;
        public TextView nameText;

        public FindDeviceViewHolder(View view) {
            super(view);
            layout = (LinearLayout)view.findViewById(R.id.find_list_item_view_layout);
            statusText = (TextView)view.findViewById(R.id.find_lost_status_text);
            nameText = (TextView)view.findViewById(R.id.find_meter_name_text);
            // The holder is its own click listener, so the row is resolved when the click happens
            // rather than when it was bound.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if ( fragment != null ) {

                // Read at click time; a holder with no current adapter position yields
                // NO_POSITION, which is checked below.
                int position = getAdapterPosition();

                FindPresenter listener = (FindPresenter)fragment;
                String.format("item clicked: %s", position);
                // Rows are looked up in the presenter's adapter rather than this outer instance.
                FindDeviceAdapter adapter = listener.adapter;
                if (adapter != null && position != RecyclerView.NO_POSITION) {
                    HashMap<String, String> device = adapter.devices.get(position);
                    String name = device.get("device_name");
                    String status = device.get("device_status");
                    String serial = device.get("device_serial");
                    // Toggle: FOUND becomes LOST, and any other status becomes FOUND.
                    String newStatus = "FOUND";
                    if (status.equals("FOUND")) {
                        newStatus = "LOST";
                    }
                    Fragment host = listener.fragment;
                    if (host != null && host.getActivity() != null) {
                        // The template takes name, current status and new status, in that order.
                        String message = String.format(listener.fragment.getActivity().getString(R.string.find_mark_lost_confirmation_dialog), name,
                                status, newStatus);
                        FindDeviceView deviceView = listener.view;
                        if (deviceView != null) {
                            FindView findView = (FindView) deviceView;
                            // Ask the user to confirm switching the device between lost and found
                            AlertDialog.Builder builder = new AlertDialog.Builder(findView.rootView.getContext());
                            builder.setTitle("").setMessage(message)
                                    .setPositiveButton(findView.rootView.getContext().getString(R.string.find_lost_ok_button_title),
                                    new ConfirmClickListener(findView, serial))
                                    .setNegativeButton(findView.rootView.getContext()
                                    .getString(R.string.find_lost_cancel_button_title), new DismissClickListener(findView)).setCancelable(true);
                            builder.show();
                        }
                    }
                }
            }
        }
    }
}
