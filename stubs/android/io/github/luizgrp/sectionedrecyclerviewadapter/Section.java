/*
 * Stand-in for the SectionedRecyclerViewAdapter library (2.x API), for running where the library
 * is not served. Written from the app's callers (ContactFragment); only what they use.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a {@link SectionedRecyclerViewAdapter}: an optional header row followed by
 * getContentItemsTotal() item rows. The count is read again on every layout pass, so a section
 * folds or unfolds its items by changing what it returns and notifying the adapter.
 */
public abstract class Section {

    private final Integer headerResourceId;
    private final int itemResourceId;

    public Section(SectionParameters sectionParameters) {
        this.headerResourceId = sectionParameters.headerResourceId;
        this.itemResourceId = sectionParameters.itemResourceId;
    }

    /**
     * Number of item rows, not counting the header.
     */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position position of the item within this section, starting at 0
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Must be overridden by sections that have a header layout.
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException(getClass().getName() + " has a header layout but does not override getHeaderViewHolder");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    boolean hasHeader() {
        return headerResourceId != null;
    }

    int getHeaderResourceId() {
        return headerResourceId;
    }

    int getItemResourceId() {
        return itemResourceId;
    }

    /**
     * Rows this section takes in the adapter: the header, if any, plus the items.
     */
    int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }
}
