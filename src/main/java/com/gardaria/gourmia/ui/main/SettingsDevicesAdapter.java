/*
 * Lists GroupItem rows for a settings screen; each row shows only a title and a subtitle from
 * settings_device_item. setItems copies the caller's rows and redraws all of them, and removeItem
 * drops the row for a given UserDevice. Clicks and long clicks are passed to the OnItemListener
 * given at construction.
 */
package com.gardaria.gourmia.ui.main;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.devices.model.GroupItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsDevicesAdapter extends RecyclerView.Adapter<SettingsDevicesAdapter.ViewHolder> {

    private List<GroupItem> mDevices;
    private OnItemListener mListener;

    /**
     * Package-private, so only code in this package can create it. The listener must not be null,
     * because each bind calls it directly.
     */
    SettingsDevicesAdapter(OnItemListener listener) {
        mListener = listener;
        mDevices = new ArrayList<>();
    }

    private static final int VIEW_TYPE_HEADER = -2;
    private static final int VIEW_TYPE_ITEM = -1;

    /**
     * Headers and devices get different view types, so RecyclerView keeps their holders in
     * separate recycle pools, although onCreateViewHolder inflates the same layout for both.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDevices.get(position).isHeader) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    public void setItems(List<GroupItem> items) {
        mDevices.clear();
        mDevices.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Removes the last row whose userDevice equals the argument, and redraws even when no row
     * matched.
     */
    void removeItem(@NonNull UserDevice userDevice) {
        GroupItem group = null;
        for (GroupItem item : mDevices) {
            if (item.userDevice != null && item.userDevice.equals(userDevice)) {
                group = item;
            }
        }

        if (group != null) {
            mDevices.remove(group);
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_device_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Listeners are set on each bind so they capture the row this recycled holder now shows.
        final GroupItem groupItem = mDevices.get(position);
        holder.setItem(groupItem);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClicked(groupItem);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return mListener.onItemLongClicked(groupItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        public GroupItem item;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }

        /**
         * Both texts are set on every bind, so a recycled holder never keeps the previous row's
         * subtitle.
         */
        public void setItem(GroupItem item) {
            this.item = item;
            title.setText(item.title);
            subtitle.setText(item.subtitle);
        }
    }


    /**
     * A true return from onItemLongClicked consumes the long press.
     */
    public interface OnItemListener {
        void onItemClicked(GroupItem item);

        boolean onItemLongClicked(GroupItem item);
    }


}
