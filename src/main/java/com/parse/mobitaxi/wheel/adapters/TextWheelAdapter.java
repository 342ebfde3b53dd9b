package com.parse.mobitaxi.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the wheel adapters that show each item as a line of text. Subclasses give the text of
 * an item; configureTextView styles each item view after its text is set.
 */
public abstract class TextWheelAdapter implements WheelViewAdapter {
    private static final int DEFAULT_TEXT_SIZE = 18;

    private Context context;
    private int textSize = DEFAULT_TEXT_SIZE;

    protected TextWheelAdapter(Context context) {
        this.context = context;
    }

    /** The text shown for the item at index. */
    protected abstract CharSequence getItemText(int index);

    /** Sets the text size, in sp, of the item views made from now on. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    protected void configureTextView(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
    }

    @Override
    public View getItem(int index, View recycledView, ViewGroup parent) {
        TextView view = textView(recycledView);
        view.setText(getItemText(index));
        configureTextView(view);
        return view;
    }

    @Override
    public View getEmptyItem(View recycledView, ViewGroup parent) {
        TextView view = textView(recycledView);
        view.setText("");
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return view;
    }

    private TextView textView(View recycledView) {
        return recycledView instanceof TextView ? (TextView) recycledView : new TextView(context);
    }

    // The items of these adapters never change once made, so there is nothing to tell observers.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
