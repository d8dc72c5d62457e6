/*
 * Displays a recipe's ingredients read-only, one item_recipe_ingredient row each with name,
 * formatted amount and unit, taken from the caller's list by position.
 */
package com.gardaria.gourmia.ui.recipes.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.recipes.models.Ingredient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IngredientsAdapter extends RecyclerView.Adapter<IngredientsAdapter.RecipeViewHolder> {

    /**
     * The constructor replaces this list with its argument, which is kept by reference.
     */
    private List<Ingredient> mItems = new ArrayList<>();

    public IngredientsAdapter(List<Ingredient> items) {
        super();
        mItems = items;
    }

    @Override
    public RecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_recipe_ingredient, parent, false);
        return new RecipeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecipeViewHolder holder, int position) {

        final Ingredient item = mItems.get(position);

        holder.setItem(item);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound from it.
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    public class RecipeViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView count;
        public TextView unit;

        public Ingredient item;

        public RecipeViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.tv_title);
            count = v.findViewById(R.id.tv_count);
            unit = v.findViewById(R.id.tv_unit);
        }

        /**
         * Overwrites all three text views on every bind, so a recycled row shows nothing of the
         * ingredient it held before.
         */
        public void setItem(Ingredient _item) {
            item = _item;

            title.setText(item.ingredientName);
            // Whole amounts drop the decimals and others keep one, so 2.0 shows "2" and 1.5 shows
            // "1.5". Locale.US keeps the decimal separator a dot whatever the device locale is.
            count.setText(String.format(Locale.US, item.ingredientValue % 1 == 0 ? "%.0f" : "%.1f", item.ingredientValue));
            unit.setText(item.unit);
        }
    }
}
