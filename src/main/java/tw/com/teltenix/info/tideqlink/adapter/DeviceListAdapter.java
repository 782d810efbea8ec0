/*
 * Shows scanned Bluetooth devices in a RecyclerView, sorted by address, and keeps one user-chosen
 * device selected across list refreshes. setDevices and clear replace the data, redraw the list
 * and report the new size to the ItemCountListener, which is called without a null check and so
 * must be set first. bindDevice fills each row and installs a click handler that moves the check
 * mark and records the selection. The selection is matched by address rather than object identity,
 * so it still counts as present when a new scan supplies fresh ScannedDevice objects.
 */
package tw.com.teltenix.info.tideqlink.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.bluetooth.TintHelper;
import tw.com.teltenix.info.tideqlink.R;

public class DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * Receives the list size after every setDevices or clear call.
     */
    public interface ItemCountListener {

        void onItemCountChanged(int count);
    }

    /**
     * Told of a user click, and after each setDevices while a selection exists, whether that
     * selection is still in the new list.
     */
    public interface SelectionListener {

        void onDeviceSelected(DeviceListAdapter.ScannedDevice scannedDevice);

        void onSelectionCleared();
    }

    /**
     * Holds one scan result; the fields are mutable so a caller can refresh RSSI and time on an
     * existing entry.
     */
    public static class ScannedDevice {

        BluetoothDevice device;

        int rssi;

        long timestamp;

        public ScannedDevice(BluetoothDevice device, int rssi, long timestamp){
            this.device = device;
            this.rssi = rssi;
            this.timestamp = timestamp;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public int getRssi() {
            return rssi;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        ImageView checkedIcon;

        TextView macView;

        ImageView signalIcon;

        View itemRoot;

        DeviceViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.item_root);
            signalIcon = (ImageView) itemView.findViewById(R.id.icon_signal);
            checkedIcon = (ImageView) itemView.findViewById(R.id.icon_is_checked);
            nameView = (TextView) itemView.findViewById(R.id.text_device_name);
            macView = (TextView) itemView.findViewById(R.id.text_device_mac);
        }
    }

    // Orders devices by their MAC address.
    private Comparator<ScannedDevice> deviceComparator = new Comparator<ScannedDevice>() {

        @Override
        public int compare(ScannedDevice scannedDevice, ScannedDevice scannedDevice2) {
            return scannedDevice.getDevice().getAddress().compareTo(scannedDevice2.getDevice().getAddress());
        }
    };

    private ItemCountListener itemCountListener;

    private List<ScannedDevice> devices = new ArrayList<>();

    /**
     * Kept across setDevices and clear; only a click replaces it, and nothing here sets it back to
     * null.
     */
    private ScannedDevice selectedDevice;

    /**
     * The holder currently showing the check mark, so the mark can be hidden there before it is
     * shown on another row.
     */
    private DeviceViewHolder selectedHolder;

    private SelectionListener selectionListener;

    /**
     * Address equality, shared by setDevices and getSelectedDevice; bindDevice repeats the same
     * test inline.
     */
    private boolean isSameDevice(DeviceListAdapter.ScannedDevice scannedDevice, DeviceListAdapter.ScannedDevice scannedDevice2) {
        return scannedDevice.getDevice().getAddress().equals(scannedDevice2.getDevice().getAddress());
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDevice((DeviceViewHolder) viewHolder, position);
    }

    public void setDevices(List<ScannedDevice> newDevices) {
        if (newDevices == null) {
            this.devices.clear();
            // In this branch the listener is called here and again after notifyDataSetChanged, so
            // it hears the count twice.
            this.itemCountListener.onItemCountChanged(this.devices.size());
        } else {
            // Sorts the caller's list in place and then keeps that same list, so later changes by
            // the caller reach the adapter without a notify call.
            Collections.sort(newDevices, this.deviceComparator);
            this.devices = newDevices;
            if (this.selectedDevice != null) {
                // Stays true unless some entry has the selected device's address.
                boolean selectionMissing = true;
                for (ScannedDevice scannedDevice : this.devices) {
                    if (this.isSameDevice(scannedDevice, this.selectedDevice)) {
                        selectionMissing = false;
                        break;
                    }
                }
                // The stored selection is not cleared when missing; the listener is only told.
                if (this.selectionListener != null) {
                    if (selectionMissing) {
                        this.selectionListener.onSelectionCleared();
                    } else {
                        this.selectionListener.onDeviceSelected(this.selectedDevice);
                    }
                }
            }
        }
        this.notifyDataSetChanged();
        this.itemCountListener.onItemCountChanged(this.devices.size());
    }

    public void setItemCountListener(ItemCountListener listener) {
        this.itemCountListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void bindDevice(final DeviceViewHolder holder, int position) {
        final ScannedDevice device = this.devices.get(position);
        // Row backgrounds cycle with period four, e.g. position 5 gives ani_lister_2 and position
        // 8 gives ani_lister_1.
        if (position % 4 == 0) {
            holder.itemRoot.setBackgroundResource(R.drawable.ani_lister_1);
        } else if (position % 4 == 1) {
            holder.itemRoot.setBackgroundResource(R.drawable.ani_lister_2);
        } else if (position % 4 == 2) {
            holder.itemRoot.setBackgroundResource(R.drawable.ani_lister_3);
        } else if (position % 4 == 3) {
            holder.itemRoot.setBackgroundResource(R.drawable.ani_lister_4);
        }
        // Pick the signal icon from the RSSI value.
        if (device.getRssi() >= -60) {
            holder.signalIcon.setImageResource(R.drawable.icon_signal_100);
        } else if (device.getRssi() >= -70) {
            holder.signalIcon.setImageResource(R.drawable.icon_signal_80);
        } else if (device.getRssi() >= -80) {
            holder.signalIcon.setImageResource(R.drawable.icon_signal_60);
        } else if (device.getRssi() >= -90) {
            holder.signalIcon.setImageResource(R.drawable.icon_signal_40);
        } else if (device.getRssi() >= -100) {
            holder.signalIcon.setImageResource(R.drawable.icon_signal_20);
        } else {
            holder.signalIcon.setImageResource(R.drawable.icon_signal_0);

        }
        holder.nameView.setText(device.getDevice().getName());
        holder.macView.setText(device.getDevice().getAddress());
        // A click hides the mark on the previously selected row, shows it on this row, records
        // this device and notifies the listener.
        TintHelper.setClickListenerWithTint(holder.itemRoot, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (DeviceListAdapter.this.selectedHolder != null) {
                    DeviceListAdapter.this.selectedHolder.checkedIcon.setVisibility(View.INVISIBLE);
                }
                DeviceListAdapter.this.selectedHolder = holder;
                DeviceListAdapter.this.selectedHolder.checkedIcon.setVisibility(View.VISIBLE);
                DeviceListAdapter.this.selectedDevice = device;
                if (DeviceListAdapter.this.selectionListener != null) {
                    DeviceListAdapter.this.selectionListener.onDeviceSelected(DeviceListAdapter.this.selectedDevice);
                }
            }
        });
        // Rebinding the selected device's row moves the mark here and skips the hide below;
        // holders are recycled, so a reused holder showing another device must have its mark
        // hidden.
        if (this.selectedDevice != null && device.getDevice().getAddress().equals(this.selectedDevice.getDevice().getAddress())) {
            if (this.selectedHolder != null) {
                this.selectedHolder.checkedIcon.setVisibility(View.INVISIBLE);
            }
            this.selectedHolder = holder;
            this.selectedHolder.checkedIcon.setVisibility(View.VISIBLE);
            return;
        }
        holder.checkedIcon.setVisibility(View.INVISIBLE);
    }

    public DeviceViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; viewType is not
        // used, so all rows share one layout.
        return new DeviceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_bluetooth_device, viewGroup, false));
    }

    public void clear() {
        // Empties the list in place but keeps selectedDevice, so getSelectedDevice returns null
        // until a list containing it arrives again.
        this.devices.clear();
        this.notifyDataSetChanged();
        this.itemCountListener.onItemCountChanged(this.devices.size());
    }

    // Returns the selected device only while it is still in the list.
    public DeviceListAdapter.ScannedDevice getSelectedDevice() {
        // Returns the stored selection object, not the matching list entry, so its RSSI and
        // timestamp are whatever it held when clicked.
        for (DeviceListAdapter.ScannedDevice scannedDevice : this.devices) {
            if (this.selectedDevice != null && this.isSameDevice(scannedDevice, this.selectedDevice)) {
                return this.selectedDevice;
            }
        }
        return null;
    }
}
