package com.parse.mobitaxi.wheel;

/**
 * Notified separately when a wheel starts and when it stops scrolling.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
