/*
 * Stand-in for the SectionedRecyclerViewAdapter library (2.x API), for running where the library
 * is not served. Written from the app's callers (ContactFragment); only what they use.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import androidx.annotation.LayoutRes;

/**
 * Layout resources of one section: the item layout is required, the header layout is optional.
 */
public final class SectionParameters {

    final Integer headerResourceId;
    final int itemResourceId;

    SectionParameters(Builder builder) {
        this.headerResourceId = builder.headerResourceId;
        this.itemResourceId = builder.itemResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Integer headerResourceId;
        private Integer itemResourceId;

        Builder() {
        }

        public Builder itemResourceId(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == null) {
                throw new IllegalStateException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
