/*
 * Shows recipe categories in a RecyclerView, one inflated item_recipe_category row each, with the
 * category image, name and recipe count. A tapped category is passed to a
 * RecipeCategoryItemListener. The adapter holds the caller's list by reference, and each bind
 * fills the row through the view holder's setItem.
 */
package com.gardaria.gourmia.ui.recipes.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.recipes.models.Category;
import com.gardaria.gourmia.widgets.WebImageView;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {

    public interface RecipeCategoryItemListener {

        void onItemClick(Category clickedCategory);
    }
    /**
     * The constructor replaces this list with its argument, which must not be null because
     * getItemCount calls size() on it directly.
     */
    private List<Category> mCategories = new ArrayList<>();
    private Context mContext;
    private final RecipeCategoryItemListener mListener;

    public CategoriesAdapter(Context context, RecipeCategoryItemListener itemListener, List<Category> categories) {
        super();
        mContext = context;
        mCategories = categories;
        mListener = itemListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_recipe_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Category category = mCategories.get(position);

        // Each bind installs a new click listener that captures this position's category. It
        // replaces the holder, which the ViewHolder constructor set as the listener, so taps reach
        // mListener through this listener, and taps are ignored when no listener was given.
        holder.setItem(category);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * Finds the row's image and text views once per inflated row, so a rebind only resets their
     * content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public WebImageView image;
        public TextView name;
        public TextView recipes;

        public Category item;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);

            image = v.findViewById(R.id.iv_image);
            name = v.findViewById(R.id.tv_name);
            recipes = v.findViewById(R.id.tv_recipes_count);

        }

        public void setItem(Category _item) {
            item = _item;

            String imageUrl = item.categoryImage;

            // a category without an image clears the one a recycled row showed
            image.setImageUrl(imageUrl, null);

            name.setText(item.categoryName);
            // The count gets a fixed English suffix, so a count of 3 reads "3 recipes".
            recipes.setText(String.valueOf(item.recipesCount) + " recipes");
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
