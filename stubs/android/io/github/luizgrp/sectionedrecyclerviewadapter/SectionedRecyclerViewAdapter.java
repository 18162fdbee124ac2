/*
 * Stand-in for the SectionedRecyclerViewAdapter library (2.x API), for running where the library
 * is not served. Written from the app's callers (ContactFragment); only what they use.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows its sections one after the other, in the order they were added. Each section contributes
 * its header row (if it has a header layout) and then its item rows. Every section has its own
 * view types, one for the header and one for the items, so holders are never shared between
 * sections.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;
    private static final int KINDS_PER_SECTION = 2;

    private final List<Section> sectionList = new ArrayList<>();

    /**
     * Adds a section after the ones already added.
     *
     * @return a generated tag for the section (the app does not use it, and this stand-in has no
     * look-up by tag)
     */
    public String addSection(Section section) {
        sectionList.add(section);
        return UUID.randomUUID().toString();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sectionList) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        int kind = place[1] < 0 ? KIND_HEADER : KIND_ITEM;
        return place[0] * KINDS_PER_SECTION + kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionList.get(viewType / KINDS_PER_SECTION);
        boolean header = viewType % KINDS_PER_SECTION == KIND_HEADER;
        int layout = header ? section.getHeaderResourceId() : section.getItemResourceId();
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        Section section = sectionList.get(place[0]);
        if (place[1] < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, place[1]);
        }
    }

    /**
     * Finds which section an adapter position falls in.
     *
     * @return {section index, position within the section's items, or -1 for its header}
     */
    private int[] locate(int position) {
        if (position >= 0) {
            int rest = position;
            for (int i = 0; i < sectionList.size(); i++) {
                Section section = sectionList.get(i);
                int total = section.getSectionItemsTotal();
                if (rest < total) {
                    int inSection = section.hasHeader() ? rest - 1 : rest;
                    return new int[]{i, inSection};
                }
                rest -= total;
            }
        }
        throw new IndexOutOfBoundsException("Invalid position " + position + ", item count " + getItemCount());
    }
}
