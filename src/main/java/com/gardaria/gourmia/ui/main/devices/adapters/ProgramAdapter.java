/*
 * Spinner adapter that shows the name of each Program in a list. One layout is used for the closed
 * spinner and another for the rows of the open popup. The list is kept by reference, so later
 * changes to it appear once the adapter is told its data changed.
 */
package com.gardaria.gourmia.ui.main.devices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.devices.model.Program;

import java.util.List;

public class ProgramAdapter extends BaseAdapter {

    private Context mContext;
    private List<Program> mPrograms;
    private LayoutInflater mLayoutInflater;

    public ProgramAdapter(Context context, List<Program> programs) {
        mContext = context;
        mPrograms = programs;
        // The inflater is fetched once here and shared by getView and getDropDownView.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPrograms.size();
    }

    @Override
    public Program getItem(int position) {
        // Unlike getTitle, this has no range check, so an out-of-range position throws.
        return mPrograms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the program's own id field, not its position, so it stays with the
        // program if the list is reordered.
        return mPrograms.get(position).id;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // inflate the layout for the popup
        View popup = mLayoutInflater.inflate(R.layout.action_spinner_item_dropdown, parent, false);

        TextView tvName = popup.findViewById(R.id.tv_title);
        // A fresh popup row is inflated on every call, so convertView is never reused.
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
        // Out-of-range positions give an empty title instead of throwing; for example, -1 or
        // size() both yield "".
        return position >= 0 && position < mPrograms.size() ? mPrograms.get(position).name : "";
    }

}
