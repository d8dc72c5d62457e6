/*
 * Row holder for a child item of an expandable list. It looks up its text view once, then on each
 * bind sets the name and padding, adding bold text for favorites.
 */
package com.gardaria.gourmia.ui.main.devices.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class ArtistViewHolder extends ChildViewHolder {

    private TextView childTextView;

    public ArtistViewHolder(View itemView) {
        super(itemView);
        childTextView = itemView.findViewById(R.id.list_item_artist_name);
    }

    public void setArtistName(String name, boolean favorite) {
        childTextView.setText(name);
        if (favorite) {
            childTextView.setTypeface(childTextView.getTypeface(), Typeface.BOLD);
            // Favorites get 32 px of top padding instead of 8. The values are raw pixels, as
            // setPadding takes them.
            childTextView.setPadding(16, 32, 16, 8);
        } else {
            // a recycled favorite's row is bold: back to the regular style
            childTextView.setTypeface(Typeface.create(childTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            childTextView.setPadding(16, 8, 16, 8);
        }
    }
}
