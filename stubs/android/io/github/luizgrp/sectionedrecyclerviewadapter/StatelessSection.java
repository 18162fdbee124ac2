/*
 * Stand-in for the SectionedRecyclerViewAdapter library (2.x API), for running where the library
 * is not served. Written from the app's callers (ContactFragment); only what they use.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * A section that always shows its items (no loading or failed states).
 */
public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
