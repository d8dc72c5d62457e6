/*
 * Lists recipe headers in a RecyclerView, one item_recipe_header row each with image, name,
 * cooking time and device model. A tapped header is handed to a RecipeHeaderItemListener. The
 * context is used only to format the time string, and the caller's header list is held by
 * reference and read on every count and bind.
 */
package com.gardaria.gourmia.ui.recipes.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.recipes.models.Header;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.gourmia.widgets.WebImageView;

import java.util.ArrayList;
import java.util.List;

public class RecipesAdapter extends RecyclerView.Adapter<RecipesAdapter.ViewHolder> {

    public interface RecipeHeaderItemListener {

        void onItemClick(Header clickedHeader);
    }
    /**
     * The constructor replaces this list with its argument, which must be non-null because
     * getItemCount calls size() on it.
     */
    private List<Header> mRecipes = new ArrayList<>();
    private Context mContext;
    private final RecipesAdapter.RecipeHeaderItemListener mListener;

    public RecipesAdapter(Context context, RecipesAdapter.RecipeHeaderItemListener itemListener, List<Header> recipes) {
        super();
        mContext = context;
        mRecipes = recipes;
        mListener = itemListener;
    }

    @Override
    public RecipesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_recipe_header, parent, false);
        return new RecipesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecipesAdapter.ViewHolder holder, int position) {

        final Header recipe = mRecipes.get(position);

        holder.setItem(recipe);
        // This listener replaces the holder that the ViewHolder constructor set as the listener,
        // so after a bind, taps are handled here and the holder's empty onClick is not reached.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(recipe);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRecipes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public WebImageView image;
        public TextView name;
        public TextView time;
        public TextView deviceName;

        public Header item;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);

            image = v.findViewById(R.id.iv_image);
            name = v.findViewById(R.id.tv_name);
            time = v.findViewById(R.id.tv_time);
            // The time view starts hidden and nothing here shows it again, so the text setItem
            // writes to it stays invisible.
            time.setVisibility(View.GONE);
            deviceName = v.findViewById(R.id.tv_device_name);

        }

        public void setItem(Header _item) {
            item = _item;

            String imageUrl = item.image;

            image.setImageUrl(imageUrl, null);
            name.setText(item.recipeHeaderName);
            // Splits cookingTime into its quotient and remainder by 60 for the time_format string,
            // so 95 gives 1 and 35.
            time.setText(mContext.getString(R.string.time_format, item.cookingTime / 60, item.cookingTime % 60));

            if (item.device != null) {
                // The model text comes from DeviceUtils for the device's type. Headers without a
                // device leave this view as it was.
                deviceName.setText(DeviceUtils.getDeviceModelByType(item.device.type));
            }

        }

        @Override
        public void onClick(View v) {
        }
    }
}
