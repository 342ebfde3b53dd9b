/*
 * Wheel adapter that shows a range of integers, one text item per index.
 */
package com.parse.mobitaxi.wheel.adapters;

import android.content.Context;

/**
 * Wheel adapter over numbers: items minValue..maxValue, item i shows minValue + i * step.
 */
public class NumericWheelAdapter extends TextWheelAdapter {
    private int minValue;
    private int maxValue;
    private int step;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, 1);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, int step) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // For example, minValue 10 and step 5 make item 2 show "20".
        return String.valueOf(minValue + index * step);
    }

    @Override
    public int getItemsCount() {
        // Both ends are counted, so 0..5 gives six items.
        return maxValue - minValue + 1;
    }
}
