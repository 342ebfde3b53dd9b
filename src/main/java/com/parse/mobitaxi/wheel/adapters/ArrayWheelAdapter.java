/*
 * Wheel adapter whose items are an array's elements.
 */
package com.parse.mobitaxi.wheel.adapters;

import android.content.Context;

/**
 * Wheel adapter over an array: item i shows items[i].
 */
public class ArrayWheelAdapter<T> extends TextWheelAdapter {
    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    protected CharSequence getItemText(int index) {
        T item = items[index];
        // CharSequence items are shown as they are, keeping any styling; other items go through
        // String.valueOf, so a null element shows "null".
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}
