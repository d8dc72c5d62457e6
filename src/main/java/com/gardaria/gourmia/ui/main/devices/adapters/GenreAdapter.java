/*
 * Adapts a list of expandable groups to a two-level recycler list. Groups render through
 * GenreViewHolder and their children through ArtistViewHolder, each inflated from its own layout.
 * The library base class maps each flat position to a group, or to a group and child index, and
 * calls the matching bind method with them. Binding a child reads the Artist at that index from
 * the group's items.
 */
package com.gardaria.gourmia.ui.main.devices.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.devices.model.Artist;
import com.gardaria.gourmia.ui.main.devices.model.Genre;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class GenreAdapter extends ExpandableRecyclerViewAdapter<GenreViewHolder, ArtistViewHolder> {

    public GenreAdapter(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    @Override
    public GenreViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false applies the parent's layout params but leaves
        // attaching the row to the recycler.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_genre, parent, false);
        return new GenreViewHolder(v);
    }

    @Override
    public ArtistViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_artist, parent, false);
        return new ArtistViewHolder(v);
    }

    @Override
    public void onBindChildViewHolder(ArtistViewHolder holder, int flatPosition,
                                      ExpandableGroup group, int childIndex) {

        // Every group handed to the constructor must be a Genre; any other ExpandableGroup makes
        // this cast throw.
        final Artist artist = ((Genre) group).getItems().get(childIndex);
        holder.setArtistName(artist.getName(), artist.isFavorite());
    }

    @Override
    public void onBindGroupViewHolder(GenreViewHolder holder, int flatPosition,
                                      ExpandableGroup group) {

        // The whole group object goes to the holder, which sets the title from it.
        holder.setGenreTitle(group);
    }
}
