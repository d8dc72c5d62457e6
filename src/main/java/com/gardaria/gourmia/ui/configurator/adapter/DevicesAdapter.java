/*
 * Lists devices in two headed sections: one for devices found at runtime, and one for every
 * supported model, loaded once from DeviceUtils. Each DeviceSection holds a reference to its
 * backing list, so addDevice, removeDevice and clear edit the new-devices list directly and then
 * redraw, while the all-devices list is filled only during construction. The lookup methods search
 * only the new-devices list. A tapped row reports its section constant and its device to the
 * ItemClickListener set through setClickListener.
 */
package com.gardaria.gourmia.ui.configurator.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends SectionedRecyclerViewAdapter {

    /**
     * Backing list of the first section, changed by addDevice, removeDevice and clear.
     */
    private List<DiscoveredDevice> mNewDevices = new ArrayList<>();
    /**
     * Backing list of the second section; it is filled in the constructor and not changed
     * elsewhere in this class.
     */
    private List<DiscoveredDevice> mAllDevices = new ArrayList<>();
    private ItemClickListener mClickListener;

    /**
     * These values are stored in each section and passed to the click listener, and they match the
     * order in which the constructor adds the sections.
     */
    public static final int SECTION_NEW_DEVICES = 0;
    public static final int SECTION_ALL_DEVICES = 1;

    public DevicesAdapter(@NonNull Context context) {
        super();

        // Supported models are added during construction, so the second section has its rows
        // before the adapter is first drawn.
        addSupportedDevices();
        addSection(new DeviceSection(SECTION_NEW_DEVICES, context.getString(R.string.new_devices), mNewDevices));
        addSection(new DeviceSection(SECTION_ALL_DEVICES, context.getString(R.string.all_devices), mAllDevices));
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int section, DiscoveredDevice item);
    }

    /**
     * Ignores a device that is already listed; the check uses DiscoveredDevice's equals, so what
     * counts as a duplicate depends on that class.
     */
    public void addDevice(DiscoveredDevice device) {
        if (mNewDevices.contains(device)) {
            return;
        }

        mNewDevices.add(device);
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the device is absent, so unknown devices cause no redraw.
     */
    public void removeDevice(DiscoveredDevice device) {
        if (!mNewDevices.contains(device)) {
            return;
        }

        mNewDevices.remove(device);
        notifyDataSetChanged();
    }

    /**
     * Removes only the new devices; the supported-models section keeps its rows.
     */
    public void clear() {
        mNewDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the first new device whose hex MAC string equals mac exactly, or null; String.equals
     * is case- and format-sensitive, so mac must be in the form asHex produces.
     */
    public DiscoveredDevice getDiscoveredDevice(String mac) {
        for (DiscoveredDevice d : mNewDevices) {
            if (d.macAddress.asHex().equals(mac)) {
                return d;
            }
        }

        return null;
    }

    /**
     * Returns the first new device with this deviceType, or null, so later devices of the same
     * type are not returned here.
     */
    public DiscoveredDevice getDiscoveredDeviceByType(int type) {
        for (DiscoveredDevice d : mNewDevices) {
            if (d.deviceType == type) {
                return d;
            }
        }

        return null;
    }

    private void addSupportedDevices() {
        mAllDevices.addAll(DeviceUtils.getSupportedDevices());
    }

    /**
     * Binds one backing list to the item and header layouts, keeping the list reference so that
     * changes made through the outer adapter show after a notify call.
     */
    private class DeviceSection extends StatelessSection {
        List<DiscoveredDevice> list;
        String title;
        int section;

        DeviceSection(int section, String title, List<DiscoveredDevice> list) {
            super(new SectionParameters.Builder(R.layout.item_discovered_device)
                    .headerResourceId(R.layout.header_devices)
                    .build());

            this.section = section;
            this.title = title;
            this.list = list;
        }

        @Override
        public int getContentItemsTotal() {
            return list.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
            // Passes the section constant along so the holder can report it on click and can
            // decide whether to show the coming-soon badge.
            itemHolder.setItem(section, list.get(position));
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public DiscoveredDevice item;

        private final ImageView image;
        private final TextView title;
        private final ImageView pairIndicator;
        private final ImageView comingSoon;
        /**
         * Section of the last bound item, read by onClick.
         */
        private int section;

        ItemViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.iv_device);
            title = view.findViewById(R.id.tv_device);
            pairIndicator = view.findViewById(R.id.iv_pair_indicator);
            comingSoon = view.findViewById(R.id.iv_coming_soon);

            // The holder itself is the click listener and is set once per view; onClick uses the
            // item and section from the latest setItem.
            view.setOnClickListener(this);
        }

        void setItem(int section, DiscoveredDevice item) {
            this.section = section;

            this.item = item;
            // The pair indicator shows only when pairMode equals 1; any other value hides it.
            this.pairIndicator.setVisibility(item.pairMode == 1 ? View.VISIBLE : View.GONE);

            this.image.setImageResource(DeviceUtils.getDeviceImageByType(item.deviceType));
            this.title.setText(DeviceUtils.getDeviceModelByType(item.deviceType));

            // Both branches set visibility because holders are recycled across sections, so
            // without the else a badge from an all-devices row could stay on a new-devices row; in
            // the all-devices section the badge shows when isShopping is false.
            if (section == SECTION_ALL_DEVICES) {
                this.comingSoon.setVisibility(item.isShopping ? View.GONE : View.VISIBLE);
            }
            else {
                this.comingSoon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored.
            if (mClickListener != null) {
                mClickListener.onItemClick(section, item);
            }
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        HeaderViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tv_title);
        }
    }

    /**
     * Uses the adapter position as the id, so an id follows the position rather than the device
     * and changes when rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
