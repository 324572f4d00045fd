/*
 * Shows scanned devices as list rows, each DeviceItem becoming a row with name, type text, pairing
 * text, signal image, side or type icon and check mark. getView inflates a row only when no view
 * is passed in to recycle, keeps its child views in a ViewHolder stored as the row's tag, and then
 * sets all six children from the item. ArrayAdapter.getPosition relies on DeviceItem.equals, keyed
 * on name and address, to find a device already listed.
 */
package app.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class DeviceListAdapter extends ArrayAdapter<DeviceListAdapter.DeviceItem> {
	public LayoutInflater inflater;

	public DeviceListAdapter(Context context, int textViewResourceId, LayoutInflater inflater) {
		super(context, textViewResourceId);
		this.inflater = inflater;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	public static class ViewHolder {
		public TextView nameText;
		public ImageView rssiImage;
		public TextView typeText;
		public TextView pairText;
		public ImageView sideImage;
		public ImageView checkImage;
	}

	static public class DeviceItem {
		public boolean checked = false;
		public String name;
		public String address;
		public String description;
		public int crankSide;
		public int deviceNumber;
		public int pairedAntId;
		public int rssi;

		/**
		 * Maps rssi to a level from 0 to 4: add 127, add 5, divide by 25 with integer division,
		 * and cap at 4. For -60 this gives 72 / 25 = 2; for -1 it gives 131 / 25 = 5, capped to 4.
		 * An rssi of 0 or above gives 0.
		 */
		public int getSignalLevel() {
			int level = 0;
			if (rssi < 0) {
				level = rssi + 127;
				level = Math.min(4, (level + 5) / 25);
			}
			return level;
		}

		@Override
		public boolean equals(Object object) {
			if (object == this)
				return true;
			// The argument must be a non-null DeviceItem and this item's address must be non-null.
			// Items match when their names are equal, or both null, and their addresses are equal.
			DeviceItem other = (DeviceItem) object;
			if ((name != null ? name.equals(other.name) : other.name == null) && address.equals(other.address))
				return true;

			return false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(app.scan.R.layout.applib_scan_general_listitem, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(ViewIds.device_name);
			holder.rssiImage = (ImageView) convertView.findViewById(ViewIds.device_rssi_image);
			holder.typeText = (TextView) convertView.findViewById(ViewIds.device_type);
			holder.pairText = (TextView) convertView.findViewById(ViewIds.device_pair);
			holder.sideImage = (ImageView) convertView.findViewById(ViewIds.crank_side_image);
			holder.checkImage = (ImageView) convertView.findViewById(ViewIds.item_checkbox_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceItem item = getItem(position);

		String name = item.name;
		if (name != null && name.length() > 0)
			holder.nameText.setText(name);
		else
			holder.nameText.setText(StringIds.scan_item_unknown_device_desc);

		holder.typeText.setText(item.description);

		if (item.pairedAntId != 0) {
			holder.pairText.setVisibility(View.VISIBLE);
			holder.pairText
					.setText(String.format(Locale.getDefault(), "Currently paired with AntId: %d", item.pairedAntId));
		} else {
			// Only the text is cleared here; visibility stays as the recycled row left it.
			holder.pairText.setText("");
		}
		holder.rssiImage.setImageLevel(item.getSignalLevel());
		// crankSide 0 and 1 select the two crank images. DeviceScanList uses 255 for a record with
		// no side, which goes to the default branch. An item whose crankSide was never set keeps
		// 0.
		switch (item.crankSide) {
		case 0:
			holder.sideImage.setImageResource(R.drawable.left_crank);
			break;
		case 1:
			holder.sideImage.setImageResource(R.drawable.right_crank);
			break;
		default:
			// Compares against the text just set from item.description, so only a description
			// equal to one of these literals gets an icon. Any other clears the image, so a
			// recycled row keeps no old icon.
			if ("Heartrate Monitor".equals(holder.typeText.getText().toString())) {
				holder.sideImage.setImageResource(R.drawable.icon_heart_rate);
			} else if ("Smart Trainer".equals(holder.typeText.getText().toString())) {
				holder.sideImage.setImageResource(R.drawable.cycle_trainer_grey_dark);
			} else {
				holder.sideImage.setImageDrawable(null);
			}
			break;
		}

		if (item.checked) {
			holder.checkImage.setVisibility(View.VISIBLE);
			holder.checkImage.setImageResource(R.drawable.checkmark);
		} else {
			// INVISIBLE rather than GONE keeps the image's space in the row.
			holder.checkImage.setVisibility(View.INVISIBLE);
			holder.checkImage.setImageDrawable(null);
		}
		return convertView;
	}
}
