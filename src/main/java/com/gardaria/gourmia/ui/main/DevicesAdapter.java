/*
 * Feeds a RecyclerView with a flat list of GroupItem rows. Each row is either a header, drawn from
 * device_header_item, or a device row, drawn from device_item. setItems copies the caller's rows
 * and redraws everything, and removeItem drops the row bound to a given UserDevice. On binding,
 * ViewHolder.setItem picks the status text and the online or offline dot from the row's
 * UserDevice, DiscoveredDevice and DeviceState. For a cooker running a recipe it also fetches that
 * recipe through RecipesApiClient and, back on the main thread, puts the recipe's name and image
 * on the row. Clicks and long clicks go to the OnItemListener given at construction.
 */
package com.gardaria.gourmia.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceType;
import com.gardaria.gourmia.api.RecipesApiClient;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.devices.model.CoffeeDeviceState;
import com.gardaria.gourmia.ui.main.devices.model.CookerDeviceState;
import com.gardaria.gourmia.ui.main.devices.model.DeviceState;
import com.gardaria.gourmia.ui.main.devices.model.GroupItem;
import com.gardaria.gourmia.ui.main.devices.model.TeaDeviceState;
import com.gardaria.gourmia.ui.recipes.models.Recipe;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.gourmia.utils.VectorDrawableUtils;
import com.gardaria.gourmia.widgets.WebImageView;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Keeps its own row list, so a later change to a list passed to setItems shows only after setItems
 * is called again.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    private List<GroupItem> mDevices;
    private OnItemListener mListener;
    /**
     * Used for resources, strings and drawables while binding. ViewHolder reads it too, which is
     * why ViewHolder is an inner class.
     */
    private Context mContext;

    public DevicesAdapter(Context context, OnItemListener listener) {
        mContext = context;
        mListener = listener;
        mDevices = new ArrayList<>();
    }

    /**
     * getItemViewType returns one of these two values. onCreateViewHolder inflates the header
     * layout only for VIEW_TYPE_HEADER and the device layout for any other value.
     */
    protected static final int VIEW_TYPE_HEADER = -2;
    protected static final int VIEW_TYPE_DEVICE_ITEM = -1;

    @Override
    public int getItemViewType(int position) {
        if (mDevices.get(position).isHeader) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_DEVICE_ITEM;
        }
    }

    /**
     * Replaces the whole content with the elements of items and redraws every row; an empty list
     * leaves the adapter empty.
     */
    public void setItems(List<GroupItem> items) {
        mDevices.clear();
        mDevices.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Compares each row's userDevice with equals and removes the last matching row found; header
     * rows with no userDevice are skipped. The adapter is notified even when nothing matched, so
     * every visible row is bound again.
     */
    public void removeItem(@NonNull  UserDevice userDevice) {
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

        int layoutResId = 0;

        switch (viewType){
            case VIEW_TYPE_HEADER: {
                layoutResId = R.layout.device_header_item;
                break;
            }
            default: {
                layoutResId = R.layout.device_item;
            }
        }

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Fresh listeners are set on each bind so they capture the row this recycled holder now
        // shows, not one bound to it earlier.
        final GroupItem groupItem = mDevices.get(position);
        holder.setItem(groupItem);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener from the constructor must not be null, since it is called directly.
                mListener.onItemClicked(groupItem);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A true return from the listener consumes the long press.
                return mListener.onItemLongClicked(groupItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }


    /**
     * Header rows use only title; the other views are touched only for device rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final WebImageView recipeImg;
        final ImageView deviceImg;
        final ImageView status_indicator;
        public GroupItem item;

        public ViewHolder(View view) {
            super(view);
            recipeImg = view.findViewById(R.id.iv_recipe_image);
            title = view.findViewById(R.id.title);
            deviceImg = view.findViewById(R.id.iv_device);
            status = view.findViewById(R.id.status);
            status_indicator = view.findViewById(R.id.status_indicator);
        }

        /**
         * For device rows, title, status and the recipe image are reset first, because a recycled
         * holder still carries the previous row's content.
         */
        public void setItem(GroupItem item) {
            this.item = item;
            title.setText(item.title);

            if (!item.isHeader) {
                recipeImg.setVisibility(View.GONE);
                // subtitle must not be null for device rows. An empty subtitle, for example "",
                // hides status, dot and icon. The id test below can turn the icon back on. The
                // userDevice branch sets the content of these views but not their visibility.
                if (item.subtitle.isEmpty()) {
                    status.setVisibility(View.GONE);
                    status_indicator.setVisibility(View.GONE);
                    deviceImg.setVisibility(View.GONE);
                } else {
                    status.setText(item.subtitle);
                    status.setVisibility(View.VISIBLE);
                    status_indicator.setVisibility(View.VISIBLE);
                    deviceImg.setVisibility(View.VISIBLE);
                }

                // This runs after the subtitle check, so a row with this id shows the book icon
                // even when its subtitle is empty.
                if (this.item.id == Integer.MAX_VALUE - 5) {
                    deviceImg.setVisibility(View.VISIBLE);
                    deviceImg.setImageDrawable(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_book_white_24dp));
                }
                if (item.userDevice != null) {
                    UserDevice userDevice = item.userDevice;
                    DiscoveredDevice discoveredDevice = item.discoveredDevice;
                    // The icon depends only on the device type. A corner radius equal to the
                    // bitmap width rounds a square icon into a circle.
                    int iconResId = DeviceUtils.getDeviceImageByType(userDevice.getDeviceType());
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                            iconResId);
                    RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    roundedBitmap.setCornerRadius(icon.getWidth());
                    deviceImg.setImageDrawable(roundedBitmap);

                    // && binds tighter than ||, so a virtual device counts as reachable with no
                    // DiscoveredDevice at all. Otherwise there must be a DiscoveredDevice that is
                    // local or online. For example, isVirtual false with discoveredDevice null
                    // takes the offline branch.
                    if (userDevice.isVirtual() || discoveredDevice != null && (discoveredDevice.isLocal || discoveredDevice.isOnline)) {
                        // A state that is null or none of the three known subclasses leaves the
                        // status text and dot unchanged by this branch.
                        DeviceState deviceState = this.item.deviceState;
                        if (deviceState instanceof TeaDeviceState) {
                            TeaDeviceState teaDeviceState = (TeaDeviceState) deviceState;
                            // Only process 1 shows brewing tea; any other value shows ready.
                            if (teaDeviceState.process == 1) {
                                status.setText(mContext.getString(R.string.brewing_tea));
                            } else {
                                status.setText(mContext.getString(R.string.ready));
                            }
                            status_indicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_online));
                        } else if (deviceState instanceof CookerDeviceState) {

                            CookerDeviceState cookerDeviceState = (CookerDeviceState) deviceState;
                            // Device types 9, 27 and 28 report their state by temperature and time instead of mode
                            if (userDevice.getDeviceType() != DeviceType.SOUSVIDE_GSV150 && userDevice.getDeviceType() != DeviceType.SOUSVIDE_GSV165 && userDevice.getDeviceType() != DeviceType.SOUSVIDE_GSV170) {
                                // For the other cooker types, mode 0 shows ready. A non-zero mode
                                // with recipe 0 shows the manual program. A non-zero recipe shows
                                // cooking recipe, and its name and image are fetched next.
                                if (cookerDeviceState.mode == 0) {
                                    status.setText(mContext.getString(R.string.ready));
                                } else {
                                    if (cookerDeviceState.recipe == 0) {
                                        status.setText(mContext.getString(R.string.cooking_manual_program));
                                    } else {
                                        status.setText(mContext.getString(R.string.cooking_recipe));
                                        List<Integer> deviceTypes = new ArrayList<>();
                                        deviceTypes.add(userDevice.getDeviceType());
                                        // The request is sent on every bind of a cooker running a
                                        // recipe, and the callback runs off the main thread. On
                                        // failure or an unsuccessful response, the row keeps the
                                        // device title and the cooking recipe status.
                                        RecipesApiClient.INSTANCE.loadRecipe(deviceTypes, cookerDeviceState.recipe, new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                if (response.isSuccessful()) {
                                                    // The body is read here on the callback thread, and
                                                    // only the resulting string crosses to the main
                                                    // thread. Views may be changed only there, hence the
                                                    // post to the main looper.
                                                    final String json = response.body().string();
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Gson gson = new Gson();
                                                            // The parsed name replaces the device title. The
                                                            // image view becomes visible once its URL is set.
                                                            Recipe recipe = gson.fromJson(json, Recipe.class);
                                                            // the row may show another device by now
                                                            if (recipe != null && ViewHolder.this.item == item) {
                                                                title.setText(recipe.recipeName);
                                                                recipeImg.setImageUrl(recipe.image, new WebImageView.OnLoadCompleteListener() {
                                                                    @Override
                                                                    public void onLoadComplete(int height) {

                                                                    }
                                                                });
                                                                recipeImg.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                                status_indicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_online));
                            } else {
                                // The row shows ready when temperature is 0 or time is 0. For
                                // example, temperature 60 with time -1 counts as cooking, and
                                // temperature 60 with time 0 as ready. Recipe handling then
                                // matches the branch above.
                                if (cookerDeviceState.temperature == 0 || cookerDeviceState.time != -1 && cookerDeviceState.time == 0) {
                                    status.setText(mContext.getString(R.string.ready));
                                } else {
                                    if (cookerDeviceState.recipe == 0) {
                                        status.setText(mContext.getString(R.string.cooking_manual_program));
                                    } else {
                                        status.setText(mContext.getString(R.string.cooking_recipe));
                                        List<Integer> deviceTypes = new ArrayList<>();
                                        deviceTypes.add(userDevice.getDeviceType());
                                        // Same fetch and main-thread update as for the other
                                        // cooker types.
                                        RecipesApiClient.INSTANCE.loadRecipe(deviceTypes, cookerDeviceState.recipe, new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                if (response.isSuccessful()) {
                                                    final String json = response.body().string();
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Gson gson = new Gson();
                                                            Recipe recipe = gson.fromJson(json, Recipe.class);
                                                            // the row may show another device by now
                                                            if (recipe != null && ViewHolder.this.item == item) {
                                                                title.setText(recipe.recipeName);
                                                                recipeImg.setImageUrl(recipe.image, new WebImageView.OnLoadCompleteListener() {
                                                                    @Override
                                                                    public void onLoadComplete(int height) {

                                                                    }
                                                                });
                                                                recipeImg.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                                status_indicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_online));
                            }
                        } else if (deviceState instanceof CoffeeDeviceState) {
                            CoffeeDeviceState coffeeDeviceState = (CoffeeDeviceState) deviceState;
                            // Only process 1 shows brewing coffee; any other value shows ready.
                            if (coffeeDeviceState.process == 1) {
                                status.setText(mContext.getString(R.string.brewing_coffee));
                            } else {
                                status.setText(mContext.getString(R.string.ready));
                            }
                            status_indicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_online));
                        }
                    } else {
                        // Unreachable devices show offline whatever their stored state.
                        status.setText(mContext.getString(R.string.offline));
                        status_indicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_offline));
                    }

                }
            }
        }
    }


    /**
     * Implemented by the adapter's owner. The return value of onItemLongClicked is handed back to
     * the view as whether the long press was consumed.
     */
    public interface OnItemListener {
        void onItemClicked(GroupItem item);

        boolean onItemLongClicked(GroupItem item);
    }


}
