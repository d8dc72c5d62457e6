/*
 * Lists device types given as Integer codes, with each row showing the name and image that
 * DeviceUtils maps to that type. The constructor's list is kept by reference, and setItems and
 * clear empty and refill that same list. A tap hands the row's type code to the
 * DeviceItemListener, if one was given.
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
import com.gardaria.gourmia.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class UnpairDevicesAdapter extends RecyclerView.Adapter<UnpairDevicesAdapter.ViewHolder> {

    private List<Integer> mItems = new ArrayList<>();

    private final DeviceItemListener mListener;

    public interface DeviceItemListener {
        void onItemClick(Integer item);
    }

    /**
     * Keeps a reference to items, so setItems and clear change the caller's list, which must be
     * mutable.
     */
    public UnpairDevicesAdapter(@NonNull List<Integer> items, DeviceItemListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_unpair_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mItems.get(position);
        // Unboxes the type code, so a null entry in the list throws here.
        int deviceType = mItems.get(position);

        holder.mTitle.setText(DeviceUtils.getDeviceNameByType(deviceType));
        holder.mImage.setImageResource(DeviceUtils.getDeviceImageByType(deviceType));
        // Set on every bind because holders are recycled; it reads holder.mItem when tapped.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onItemClick(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Must not be given the list from getItems, because clear would empty it before addAll copies
     * from it, leaving no items.
     */
    public void setItems(List<Integer> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getItems() {
        return mItems;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mTitle;
        /**
         * Type code of the bound row, read at click time.
         */
        public Integer mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = view.findViewById(R.id.iv_device);
            mTitle = view.findViewById(R.id.tv_device_name);
        }
    }

    /**
     * Empties the shared list, which the constructor's caller also sees.
     */
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }
}
