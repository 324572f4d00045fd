/*
 * Turns batches of scan records into a device list sorted by rssi and shown through a
 * DeviceListAdapter. onScanResults builds a DeviceItem for each record and looks it up by name and
 * address. A device not yet listed must pass the name, rssi, uuid, type-and-side and address
 * filters inherited from ScanFilterBase. A listed device only has its rssi refreshed, and is
 * removed if that rssi falls below minRssi. The setters change the filter fields, which affects
 * only later results.
 */
package app.scan;

import android.content.Context;
import android.view.LayoutInflater;

import app.ble.profile.ScanCallback2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class DeviceScanList extends ScanFilterBase{
	public DeviceListAdapter.DeviceItem pendingItem = null;
	public DeviceListAdapter deviceAdapter = null;
	public Context context = null;

	public DeviceScanList(Context context) {
		deviceAdapter = new DeviceListAdapter(context, ViewIds.applib_scan_general_listitem_layout,
				LayoutInflater.from(context));

		this.context = context;
	}

	@Override
	public void onScanResults(ArrayList<ScanRecord> results) {
		if (deviceAdapter == null)
			return;

		boolean needSort = false;
		if (results.size() > 0) {
			for (ScanRecord devRecord : results) {
				DeviceListAdapter.DeviceItem item = new DeviceListAdapter.DeviceItem();
				item.name = devRecord.name;
				item.address = devRecord.address;
				item.rssi = devRecord.rssi;
				switch (devRecord.deviceType) {
				case CYCLINGPOWERMETER:
					item.description = context.getString(StringIds.scan_item_power_meter_desc);
					break;
				case HEARTRATEMONITOR:
					item.description = context.getString(StringIds.scan_item_heart_monitor_desc);
					break;
				case STACTRAINER:
					item.description = context.getString(StringIds.scan_item_smart_trainer_desc);
					break;
				// UNKNOWNDEVICE falls through to default, which gives it the same text.
				case UNKNOWNDEVICE:
					item.description = context.getString(StringIds.scan_item_unknown_device_desc);
				default:
					item.description = context.getString(StringIds.scan_item_unknown_device_desc);
				}

				// A left crank takes its device number from power and its paired id from cadence,
				// and a right crank swaps the two. INVALID sets 255 so that the adapter shows an icon
				// based on the device type.
				switch (devRecord.driveMode) {
				case NONDRIVE:
					item.crankSide = 0;
					item.deviceNumber = devRecord.power;
					item.pairedAntId = devRecord.cadence;
					break;
				case DRIVE:
					item.crankSide = 1;
					item.deviceNumber = devRecord.cadence;
					item.pairedAntId = devRecord.power;
					break;
				case INVALID:
					item.crankSide = 255;
					break;
				}

				// The lookup uses DeviceItem.equals, so the same address under a new name counts
				// as a new device.
				int idx = deviceAdapter.getPosition(item);
				if (idx == -1) // device was never added
				{
					// name and rssi filter
				{
					String name = item.name;
					int rssi = item.rssi;
					// include name prefix
					boolean approval = true;
					// Each name filter applies only when it is set, and a device with no name
					// fails any filter that is set.
					if (namePrefix != null) {
						approval = false;
						if (name != null && name.startsWith(namePrefix) == true)
							approval = true;
					}
					// include name suffix
					if (approval) {
						if (nameSuffix != null) {
							approval = false;
							if (name != null && name.endsWith(nameSuffix) == true)
								approval = true;
						}
					}
					// include name contains
					if (approval) {
						if (nameContains != null) {
							approval = false;
							if (name != null && name.contains(nameContains) == true)
								approval = true;
						}
					}
					if (approval == false) {
						continue;
					}
					// rssi
					if (rssi < minRssi) {
						continue;
					}
				}
					{
						// uuid filter: without a matching uuid, only devices that
						// advertise no uuid list and whose name differs from the
						// address pass
						String itemName = item.name;
						String itemAddress = item.address;
						boolean match = true;
						if (uuids != null || manufacturerData != null) {
							match = false;
							boolean uuidListSeen = false;
							for (ScanCallback2.AdStructure adStruct : devRecord.adStructures) {
								// Only structures of these four types are read. The little-endian
								// order means getShort turns bytes 0x34 0x12 into 0x1234.
								if (adStruct.type == 3 || adStruct.type == 2 || adStruct.type == 6 || adStruct.type == 7) {

									ByteBuffer bb = ByteBuffer.wrap(adStruct.getData());
									bb.order(ByteOrder.LITTLE_ENDIAN);

									// ByteBuffer.equals compares the remaining bytes of both
									// buffers, and both start at position 0, so all 16 bytes must
									// be equal.
									if (manufacturerData != null && bb.capacity() == 16) {
										for (int i = 0; i < manufacturerData.length; i++) {
											if (bb.equals(manufacturerData[i])) {
												match = true;
												break;
											}
										}
									}
									// match any of list members
									if (match == false && uuids != null) {
										while (bb.hasRemaining()) {
											// binarySearch needs uuids sorted, which setUuids
											// ensures. Any short in the structure that is found in
											// uuids counts as a match.
											if ((Arrays.binarySearch(uuids, bb.getShort())) > -1) {
												match = true;
												break;
											}
										}
									}
									if (match)
										break;
									// This is reached only when this structure gave no match, and
									// it records that such a list was advertised.
									uuidListSeen = true;
								}
							}

							if (match == false && uuidListSeen == false && itemName != null
									&& itemAddress.equals(itemName) == false)
								match = true;
						}
						if (match == false)
							continue;
					}
					// listed device types and sides are excluded
					{
						// A device passes only if its type is not in deviceTypes and its side is
						// not in sides; empty lists exclude nothing.
						boolean match = false;
						DeviceType itemType = devRecord.deviceType;
						DriveMode itemSide = devRecord.driveMode;
						if (deviceTypes.size() == 0 && sides.size() == 0) {
							match = true;
						} else if (!deviceTypes.contains(itemType) && !sides.contains(itemSide)) {
							match = true;
						}
						if (match == false)
							continue;
					}
					// listed addresses are excluded
					{
						String itemAddress = devRecord.address;
						boolean match = false;
						if (macAddresses.size() == 0) {
							match = true;
						} else {
							if (!macAddresses.contains(itemAddress)) {
								match = true;
							}
						}
						if (match == false)
							continue;
					}
					// filter passed: add new item!
					deviceAdapter.add(item);
					needSort = true;
				} else {
					// The listed item is updated and the newly built one is discarded, so a known
					// device only changes its rssi and is not checked against the other filters
					// again.
					DeviceListAdapter.DeviceItem listItem = deviceAdapter.getItem(idx);
					int prevSignal = listItem.getSignalLevel();
					listItem.rssi = devRecord.rssi;
					int signal = listItem.getSignalLevel();
					// A re-sort is requested only when the 0 to 4 level changes, while the sort
					// orders by raw rssi. Small rssi changes therefore leave the order unchanged.
					if (prevSignal != signal)
						needSort = true;
					if (listItem.rssi < minRssi) { // remove if below current
						// filter level
						deviceAdapter.remove(listItem);
						needSort = true;
					}
				}
			}

			if (needSort) {
				// Sorts by rssi, highest first; equal rssi values compare as 0.
				deviceAdapter.sort(new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						DeviceListAdapter.DeviceItem left = (DeviceListAdapter.DeviceItem) lhs;
						DeviceListAdapter.DeviceItem right = (DeviceListAdapter.DeviceItem) rhs;
						if (left.rssi == right.rssi)
							return 0;
						else if (left.rssi > right.rssi) {
							return -1;
						}
						return 1;
					}
				});
				deviceAdapter.notifyDataSetChanged();
			}
		}
	}

	public void setMinimumRSSI(int rssi) {
		// Takes effect on later results. A new device below this value is skipped, and a listed
		// device is removed when it is next reported below it.
		minRssi = rssi;
	}

	/**
	 * Each 128-bit UUID as the 16 bytes a service list advertises it with, lowest byte first.
	 */
	public void setManufacturerData(String[] uuidStrings) {
		manufacturerData = new ByteBuffer[uuidStrings.length];
		for (int i = 0; i < uuidStrings.length; i++) {
			UUID uuid = UUID.fromString(uuidStrings[i]);
			ByteBuffer bb = ByteBuffer.allocate(16);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// The low half is written first and each long is little-endian, so the 16 bytes hold
			// the UUID in reverse byte order. For 00000000-0000-0000-0000-000000000001 the first
			// byte is 0x01 and the rest are 0.
			bb.putLong(uuid.getLeastSignificantBits());
			bb.putLong(uuid.getMostSignificantBits());
			// Position 0 lets equals in onScanResults compare all 16 bytes.
			bb.rewind();
			manufacturerData[i] = bb;
		}
	}

	public void setUuids(short[] uuids) {
		this.uuids = uuids;
		if (uuids != null) {
			// The sorted copy keeps binarySearch valid and is not affected by later changes to the
			// caller's array; null turns the check off.
			this.uuids = uuids.clone();
			Arrays.sort(this.uuids);
		}
	}

	public void setExcludedDeviceTypes(List<DeviceType> deviceTypes) {
		// The list is stored without copying and must not be null, because onScanResults calls
		// size and contains on it.
		this.deviceTypes = deviceTypes;
	}

	public void setSides(List<DriveMode> sides) {
		this.sides = sides;
	}

	public void setMACAddresses(List<String> macAddresses) {
		this.macAddresses = macAddresses;
	}

	public ArrayList<DeviceListAdapter.DeviceItem> getItems() {
		ArrayList<DeviceListAdapter.DeviceItem> items = new ArrayList<>();
		for (int i = 0; i < deviceAdapter.getCount(); i++) {
			items.add(deviceAdapter.getItem(i));
		}
		return items;
	}

	public List<DeviceListAdapter.DeviceItem> getSelectedCheckBoxDevices() {
		List<DeviceListAdapter.DeviceItem> selected = new ArrayList<>();
		for (DeviceListAdapter.DeviceItem item : getItems()) {
			if (item.checked) {
				selected.add(item);
			}
		}
		return selected;
	}

	public DeviceListAdapter.DeviceItem getItemAtPosition(int position) {
		return deviceAdapter.getItem(position);
	}

	public Context getContext() {
		return context;
	}
}
