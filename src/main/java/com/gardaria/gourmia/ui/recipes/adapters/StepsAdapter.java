/*
 * Shows a recipe's cooking steps as numbered rows, each with an optional photo, a play icon when
 * the step has a video, and a description. Taps on the video area of a step that has a video are
 * reported to an ItemListener. The video click listener is attached once per holder and reads the
 * holder's current item, which setItem replaces on every bind.
 */
package com.gardaria.gourmia.ui.recipes.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.recipes.models.Step;
import com.gardaria.gourmia.widgets.WebImageView;

import java.util.ArrayList;
import java.util.List;

public class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.RecipeViewHolder> {

    private final ItemListener mListener;
    private List<Step> mItems = new ArrayList<>();

    public StepsAdapter(List<Step> items, ItemListener listener) {
        super();
        mItems = items;
        mListener = listener;
    }

    public interface ItemListener {
        void onClickVideo(Step item);
    }

    @Override
    public RecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_recipe_step, parent, false);
        return new RecipeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecipeViewHolder holder, int position) {

        final Step item = mItems.get(position);

        holder.setItem(item, position);
    }

    @Override
    public int getItemCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes to it show only after the adapter is
     * notified.
     */
    public List<Step> getItems() {
        return mItems;
    }

    public class RecipeViewHolder extends RecyclerView.ViewHolder {

        public WebImageView image;
        public ImageView playVideo;

        public TextView num;
        public TextView description;

        public Step item;

        public RecipeViewHolder(View v) {
            super(v);

            image = v.findViewById(R.id.iv_image);
            playVideo = v.findViewById(R.id.iv_play_video);

            // Set once per holder, not once per bind, and it reads item at tap time, so it always
            // acts on the currently bound step. Steps without video are ignored, and mListener
            // must be non-null because it is called unchecked.
            v.findViewById(R.id.rl_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.video != null) {
                        mListener.onClickVideo(item);
                    }
                }
            });

            num = v.findViewById(R.id.tv_num);
            description = v.findViewById(R.id.tv_description);
        }

        public void setItem(Step _item, int position) {
            item = _item;

            // a step without a photo clears the one a recycled row showed
            image.setImageUrl(item.image, null);

            if (item.video != null) {
                playVideo.setVisibility(View.VISIBLE);
            } else {
                playVideo.setVisibility(View.GONE);
            }

            // Numbering starts at one from the adapter position, so position 0 shows "1".
            num.setText(String.valueOf(position + 1));
            description.setText(item.description);

            // An empty description hides its view; description must not be null because isEmpty is
            // called on it.
            if (item.description.isEmpty()) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
            }
        }
    }
}
