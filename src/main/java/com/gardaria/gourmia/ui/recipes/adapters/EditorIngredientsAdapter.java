/*
 * Shows a recipe's ingredients as editable rows, each with a name field, an amount field and a
 * unit spinner. When RecyclerView binds a row, the views are filled from one Ingredient in the
 * caller's list. Values are only copied into the views; this adapter does not read them back.
 */
package com.gardaria.gourmia.ui.recipes.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.recipes.models.Ingredient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditorIngredientsAdapter extends RecyclerView.Adapter<EditorIngredientsAdapter.RecipeViewHolder> {

    private List<Ingredient> mItems = new ArrayList<>();

    public EditorIngredientsAdapter(List<Ingredient> items) {
        super();
        mItems = items;
    }

    @Override
    public RecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_recipe_ingredient_edit, parent, false);
        return new RecipeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecipeViewHolder holder, int position) {

        final Ingredient item = mItems.get(position);

        holder.setItem(item, mItems);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never asked to index into it.
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    public class RecipeViewHolder extends RecyclerView.ViewHolder {

        public AutoCompleteTextView title;
        public EditText count;
        public Spinner unit;

        public Ingredient item;

        public RecipeViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.tv_ingredient_name);
            count = v.findViewById(R.id.et_count);
            unit = v.findViewById(R.id.sp_unit);
        }

        public void setItem(Ingredient _item, List<Ingredient> list) {
            item = _item;

            title.setText(item.ingredientName);
            // String.valueOf prints the raw number, so an amount of 2 shows as "2.0" rather than
            // in the rounded form the read-only ingredient list uses.
            count.setText(String.valueOf(item.ingredientValue));
            // Each bind builds a new adapter whose only choice is this ingredient's unit, or no
            // choice when unit is null, so a recycled spinner never keeps the previous row's unit.
            unit.setAdapter(new ArrayAdapter<>(unit.getContext(), R.layout.recipe_ingredient_item, R.id.tv_ingredient_name,
                    item.unit != null ? Collections.singletonList(item.unit) : Collections.<String>emptyList()));
        }
    }
}
