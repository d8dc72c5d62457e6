/*
 * Shows Wi-Fi access points in a RecyclerView, one row per point, with its SSID, a signal icon
 * picked from the RSSI, and the BSSID as a MAC string followed by the channel. The adapter keeps
 * the list passed to its constructor, and setItems and clear change that same list in place, so
 * the caller and the adapter share one list object. setItems sorts the strongest signal first
 * before redrawing, and a tap on a row hands its access point to the DeviceWifiScanItemListener.
 */
package com.gardaria.gourmia.ui.configurator.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.utils.VectorDrawableUtils;
import com.gardaria.syncleolib.commands.AccessPoint;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceWifiScanAdapter extends RecyclerView.Adapter<DeviceWifiScanAdapter.ViewHolder> {

    private List<AccessPoint> mValues = new ArrayList<>();

    private final DeviceWifiScanItemListener mListener;
    private final int[] mSignalArray;

    public interface DeviceWifiScanItemListener {
        void onSelectWifi(AccessPoint item);
    }

    public DeviceWifiScanAdapter(@NonNull List<AccessPoint> items, DeviceWifiScanItemListener listener) {
        // Keeps a reference, not a copy, so setItems and clear later empty and refill the caller's
        // list, which must therefore be mutable.
        mValues = items;
        mListener = listener;

        // Signal icons run from weakest at index 0 to strongest at index 4, and onBindViewHolder
        // picks one by RSSI range.
        mSignalArray = new int[] {
                R.drawable.ic_signal_wifi_0_bar_24dp,
                R.drawable.ic_signal_wifi_1_bar_24dp,
                R.drawable.ic_signal_wifi_2_bar_24dp,
                R.drawable.ic_signal_wifi_3_bar_24dp,
                R.drawable.ic_signal_wifi_4_bar_24dp,
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_wifi_scan_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mSsid.setText(mValues.get(position).getSsid());

        int imgRes = mSignalArray[0];

        // The ranges below are disjoint and together cover every int, so exactly one branch sets
        // the icon; for example -75 passes >= -80 and < -68 and gets index 2.
        int rssi = mValues.get(position).getRssi();
        if (rssi < -90) {
            imgRes = mSignalArray[0];
        }
        if (rssi >= -90 && rssi < -80) {
            imgRes = mSignalArray[1];
        }
        if (rssi >= -80 && rssi < -68) {
            imgRes = mSignalArray[2];
        }
        if (rssi >= -68 && rssi < -55) {
            imgRes = mSignalArray[3];
        }
        if (rssi >= -55) {
            imgRes = mSignalArray[4];
        }

        holder.mSignal.setImageDrawable(VectorDrawableUtils.getDrawable(holder.mView.getContext(), imgRes));

        holder.mInfo.setText(ByteUtils.parseMacBytes(mValues.get(position).getBssid())
                + ", channel" + mValues.get(position).getChannel());

        // A new listener is set on every bind because holders are recycled; it reads holder.mItem
        // at click time, so a tap reports whichever access point the holder shows now.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener given, taps do nothing.
                if (null != mListener) {
                    mListener.onSelectWifi(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Must not be given the list from getItems, because clear would empty it before addAll copies
     * from it, leaving the adapter empty.
     */
    public void setItems(List<AccessPoint> items) {
        mValues.clear();
        mValues.addAll(items);

        // Sort by RSSI
        Collections.sort(mValues, new Comparator<AccessPoint>() {
            @Override
            public int compare(AccessPoint o1, AccessPoint o2) {
                // Returns -1 when o1 is stronger, so higher RSSI comes first (-50 sorts before
                // -70); equal values return 0 and keep their relative order, since
                // Collections.sort is stable.
                if (o1.getRssi() > o2.getRssi()) {
                    return -1;
                }
                else if (o1.getRssi() == o2.getRssi()) {
                    return 0;
                }

                return 1;
            }
        });
        // Refreshes everything because sorting can move any row.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so changing it without a notify call leaves the rows out
     * of date.
     */
    public List<AccessPoint> getItems() {
        return mValues;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mSsid;
        public final TextView mInfo;
        public final ImageView mSignal;
        /**
         * Set on each bind so the click handler knows which access point this row currently shows.
         */
        public AccessPoint mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSsid = view.findViewById(R.id.title);
            mInfo = view.findViewById(R.id.subtitle);
            mSignal = view.findViewById(R.id.signal);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mSsid + "'";
        }
    }

    /**
     * Empties the shared list, which the constructor's caller also sees.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }
}
