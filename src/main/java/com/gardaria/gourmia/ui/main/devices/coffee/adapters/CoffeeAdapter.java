/*
 * Spinner adapter over a list of Action entries, showing each action's text. The closed spinner
 * and the dropdown popup use separate layouts, and every row is inflated anew. The list is held by
 * reference, not copied.
 */
package com.gardaria.gourmia.ui.main.devices.coffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardaria.gourmia.R;

import java.util.List;

public class CoffeeAdapter extends BaseAdapter {

    private Context mContext;
    private List<Action> mActions;
    private LayoutInflater mLayoutInflater;

    public CoffeeAdapter(Context context, List<Action> actions) {
        mContext = context;
        mActions = actions;
        // Looked up once and reused for every row both view methods inflate.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mActions.size();
    }

    @Override
    public Action getItem(int position) {
        // This call is not range-checked, while getTitle is.
        return mActions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id reported to the spinner is Action.id, so a selection can be matched by that value
        // rather than by position.
        return mActions.get(position).id;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // inflate the layout for the popup
        View popup = mLayoutInflater.inflate(R.layout.action_spinner_item_dropdown, parent, false);

        TextView tvName = popup.findViewById(R.id.tv_title);
        // The popup row gets the same text as the selected view.
        tvName.setText(getTitle(position));

        return popup;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate item layout
        // You can actually reuse convertView when it's not null, but you'll want to do some
        // troubleshooting to make sure things are getting hidden/shown correctly
        View view = mLayoutInflater.inflate(R.layout.action_spinner_item_selected, parent, false);

        TextView tvName = view.findViewById(R.id.tv_title);
        tvName.setText(getTitle(position));

        return view;
    }

    private String getTitle(int position) {
        // Guards the range so a bad position shows blank text; for example, with three actions,
        // position 3 gives "".
        return position >= 0 && position < mActions.size() ? mActions.get(position).action : "";
    }

}
