// Stand-in for the sectioned RecyclerView adapter 1.x, which is not served: only the members this app calls (see SectionedRecyclerViewAdapter).
package io.github.luizgrp.sectionedrecyclerviewadapter;

/** A section that always shows its content items (no loading, failed or empty state). */
public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
