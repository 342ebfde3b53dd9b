package com.parse.mobitaxi.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     *
     * @param observer the object that gets notified when the adapters data
     *            changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Returns the view for specified item
     * @param index
     *   item index
     * @param recycledView the old view that can be reused
     * @param parent the parent view
     * @return the item view
     */
    View getItem(int index, View recycledView, ViewGroup parent);

    /**
     * Returns count of items in wheel
     * @return the items count
     */
    int getItemsCount();

    /**
     * Returns recycle available empty view
     * @param recycledView the old view that can be reused
     * @param parent the parent view
     * @return recycle available empty view
     */
    View getEmptyItem(View recycledView, ViewGroup parent);
}
