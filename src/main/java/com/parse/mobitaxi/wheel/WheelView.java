package com.parse.mobitaxi.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.parse.mobitaxi.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: it shows the current item between its two neighbours (dimmed).
 * Dragging moves one item per row height, a fling moves several, and a tap on a neighbour
 * selects it. Every change of the current item, by touch or by setCurrentItem, is reported to
 * the changing listeners. A cyclic wheel goes round past its ends; another one stops at them.
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 3;
    /** How long, in seconds, a fling keeps its starting speed. */
    private static final float FLING_SECONDS = 0.25f;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private View[] itemViews = new View[VISIBLE_ITEMS];
    private GestureDetector gestures;
    private float dragged;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showItems();
        }

        @Override
        public void onInvalidated() {
            showItems();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragged = 0;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Moving the finger up brings the next items into view.
                dragged += distanceY;
                int height = itemHeight();
                while (Math.abs(dragged) >= height) {
                    int step = dragged > 0 ? 1 : -1;
                    setCurrentItem(currentItem + step);
                    dragged -= step * height;
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                setCurrentItem(currentItem - Math.round(velocityY * FLING_SECONDS / itemHeight()));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View current = getChildAt(VISIBLE_ITEMS / 2);
                if (current != null && e.getY() < current.getTop()) {
                    setCurrentItem(currentItem - 1);
                } else if (current != null && e.getY() > current.getBottom()) {
                    setCurrentItem(currentItem + 1);
                }
                return true;
            }
        });
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        showItems();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        showItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes index the current item: wrapped round on a cyclic wheel, else kept within the items.
     * The wheel moves at once; animated is accepted for the callers and changes nothing.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
        if (count == 0) {
            return;
        }
        index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            showItems();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return super.onTouchEvent(event);
        }
        return gestures.onTouchEvent(event);
    }

    private int itemHeight() {
        View current = getChildAt(VISIBLE_ITEMS / 2);
        int height = current != null ? current.getHeight() : 0;
        return height > 0 ? height : Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    /** Lays out the current item and its neighbours, reusing the item views shown before. */
    private void showItems() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            int index = currentItem + row - VISIBLE_ITEMS / 2;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            View view = index >= 0 && index < count
                    ? viewAdapter.getItem(index, itemViews[row], this)
                    : viewAdapter.getEmptyItem(itemViews[row], this);
            if (view == null) {
                continue;
            }
            itemViews[row] = view;
            view.setAlpha(row == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
            // The rows share the wheel's height, so the current item stays in the middle.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}
