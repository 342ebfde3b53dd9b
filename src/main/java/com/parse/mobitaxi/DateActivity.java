/*
 * Lets the user pick when an order should happen, using a day wheel (as soon as possible, today,
 * tomorrow, day after tomorrow) plus hour and minute wheels in five-minute steps. onCreate reads
 * the starting time from the orderDate extra, positions all three wheels before any listener is
 * attached, and then attaches one shared listener. Every wheel change recomputes selectedDate
 * through updateDays, and a day change also rebuilds the hour and minute adapters. select hands
 * selectedDate back to the caller as the activity result.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.parse.mobitaxi.wheel.OnWheelChangedListener;
import com.parse.mobitaxi.wheel.WheelView;
import com.parse.mobitaxi.wheel.adapters.ArrayWheelAdapter;
import com.parse.mobitaxi.wheel.adapters.NumericWheelAdapter;

import java.util.Calendar;
import java.util.Date;

public class DateActivity extends Activity {

	private TextView twoDots;
	private int TIME_CHOOSE = 3;
	private Date selectedDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_layout);

		twoDots = (TextView) findViewById(R.id.twoDots);

		// Defaults to the current time when the caller passes no orderDate.
		selectedDate = new Date(getIntent().getLongExtra("orderDate", new Date().getTime()));
		
		final WheelView date = (WheelView) findViewById(R.id.date);
		final WheelView hour = (WheelView) findViewById(R.id.hour);
		final WheelView minute = (WheelView) findViewById(R.id.minute);
		hour.setCyclic(true);
		minute.setCyclic(true);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Calendar cal = Calendar.getInstance();
				// Runs before any adapter swap below, so selectedDate reflects the wheel positions
				// under the adapters that were in place when the change happened.
				updateDays(date, hour, minute);
				if(wheel == date) {
					// For as soon as possible, the hour and minute wheels are blanked through the
					// -1 marker and the colon is hidden.
					if(wheel.getCurrentItem() == 0) {
						hour.setViewAdapter(new DateNumericAdapter(DateActivity.this, 0, 0, -1));
						minute.setViewAdapter(new DateNumericAdapter(DateActivity.this, 0, 0, -1));
						twoDots.setVisibility(View.INVISIBLE);
					} else if(wheel.getCurrentItem() == 1) {
						int h = cal.get(Calendar.HOUR_OF_DAY);
						hour.setViewAdapter(new DateNumericAdapter(DateActivity.this, h, 23, h));
						// A minute past 55 rounds up to the next hour.
						hour.setCurrentItem(cal.get(Calendar.MINUTE) > 55 ? 1 : 0, true);
						int m = cal.get(Calendar.MINUTE);
						m = m % 5 != 0? m + 5 - (m % 5): m;
						minute.setViewAdapter(new DateNumericAdapter(DateActivity.this, 0, 11, m/5, 5));
						minute.setCurrentItem(m/5, true);
						twoDots.setVisibility(View.VISIBLE);
					} else if(oldValue == 0 || oldValue == 1) {
						int h = cal.get(Calendar.HOUR_OF_DAY);
						hour.setViewAdapter(new DateNumericAdapter(DateActivity.this, 0, 23, h));
						hour.setCurrentItem(cal.get(Calendar.MINUTE) > 55 ? h + 1 : h, true);
						int m = cal.get(Calendar.MINUTE);
						m = m % 5 != 0? m + 5 - (m % 5): m;
						minute.setViewAdapter(new DateNumericAdapter(DateActivity.this, 0, 11, m/5, 5));
						minute.setCurrentItem(m/5, true);
						twoDots.setVisibility(View.VISIBLE);
					}
				}
			}
		};

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(selectedDate); 
		String days[] = new String[4];
		days[0] = getString(R.string.as_soon_as);
		days[1] = getString(R.string.for_today);
		days[2] = getString(R.string.for_tomorrow);
		days[3] = getString(R.string.for_day_after_tomorrow);
		date.setViewAdapter(new DateArrayAdapter(this, days, 0));
		// Whole days from today to the selected day, both taken at noon, so that a new month or year counts right.
		Calendar selectedNoon = (Calendar) calendar.clone();
		selectedNoon.set(Calendar.HOUR_OF_DAY, 12);
		Calendar todayNoon = Calendar.getInstance();
		todayNoon.set(Calendar.HOUR_OF_DAY, 12);
		int dayDiff = (int) Math.round((selectedNoon.getTimeInMillis() - todayNoon.getTimeInMillis()) / 86400000d);
		// The index is dayDiff plus one because index 0 is as soon as possible. The same day gives
		// today (1) and the next day gives tomorrow (2).
		date.setCurrentItem(dayDiff + 1);
		// Listeners are attached only after the initial positions are set, so that positioning
		// neither runs updateDays nor rebuilds adapters.
		date.addChangingListener(listener);

		// Later days get the full 0 to 23 range. For today the range starts at the current hour,
		// so the item is the offset from it: at 14 o'clock with 16 selected, the item is 2.
		if(dayDiff > 0) {
			hour.setViewAdapter(new DateNumericAdapter(this, 0, 23, calendar.get(calendar.HOUR_OF_DAY)));
			hour.setCurrentItem(calendar.get(calendar.HOUR_OF_DAY));
		}
		else {
			hour.setViewAdapter(new DateNumericAdapter(this, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 23, calendar.get(calendar.HOUR_OF_DAY)));
			hour.setCurrentItem(calendar.get(calendar.HOUR_OF_DAY) - Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		}
		hour.addChangingListener(listener);

		int m = calendar.get(Calendar.MINUTE);
		// Rounds up to the next multiple of five, so minute 37 becomes 40 and minute item 8. Item
		// i stands for minute i*5, as updateDays reads it.
		m = m % 5 != 0? m + 5 - (m % 5): m;
		minute.setViewAdapter(new DateNumericAdapter(this, 0, 11, m/5, 5));
		minute.setCurrentItem(m/5);
		minute.addChangingListener(listener);
	}

	/**
	 * Builds selectedDate from the current clock plus the wheel positions, so seconds and
	 * milliseconds stay those of the current time.
	 */
	void updateDays(WheelView date, WheelView hour, WheelView minute) {
		Calendar ca = Calendar.getInstance();
		if(date.getCurrentItem() == 0) {
			selectedDate = ca.getTime();
		} else {
			// For today at 14:20, hour item 2 and minute item 8 give 16:40.
			if(date.getCurrentItem() == 1) ca.set(Calendar.HOUR_OF_DAY, ca.get(ca.HOUR_OF_DAY)+hour.getCurrentItem());
			else if(date.getCurrentItem() > 1){
				// Calendar is lenient by default, so a day past the month's end rolls into the
				// next month; for example, the 31st plus 1 becomes the 1st.
				ca.set(Calendar.DAY_OF_MONTH, ca.get(ca.DAY_OF_MONTH)+date.getCurrentItem()-1);
				ca.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
			} 
			ca.set(Calendar.MINUTE, minute.getCurrentItem()*5);
			selectedDate = ca.getTime();
		}
	}

	/**
	 * Returns the chosen time in milliseconds under selectedDate with result code TIME_CHOOSE. The
	 * intent only carries the extra and is never started.
	 */
	public void select(View v) {
		Intent intent = new Intent(this, TaxiOrderActivity2.class);
		if(selectedDate == null) selectedDate = new Date();
		intent.putExtra("selectedDate", selectedDate.getTime());
		setResult(TIME_CHOOSE, intent);
		finish();
	}

	@Override
	protected void onPause() { 
		super.onPause(); 
	}

	/** 
	 * Adapter for numeric wheels. 
	 */ 
	private class DateNumericAdapter extends NumericWheelAdapter { 
		// Index of current item 
		int currentItem; 
		// -1 shows the wheel with empty items 
		int currentValue; 

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) { 
			super(context, minValue, maxValue); 
			this.currentValue = current; 
			setTextSize(22); 
		} 

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current, int step) { 
			super(context, minValue, maxValue, step); 
			this.currentValue = current; 
			setTextSize(22); 
		} 

		@Override 
		protected void configureTextView(TextView view) { 
			super.configureTextView(view); 
			// Blank items keep the 130-pixel height, so the wheel keeps its size.
			if(currentValue != -1) {
				view.setTextColor(getResources().getColor(R.color.green_color)); 
				view.setTypeface(Typeface.SANS_SERIF); 
				view.setHeight(130);
				// Pads single digits, so 5 becomes 05.
				if(view.getText().length() < 2) view.setText("0"+view.getText());
			} else {
				view.setHeight(130);
				view.setText("");
			}
		} 

		@Override 
		public View getItem(int index, View cachedView, ViewGroup parent) { 
			currentItem = index; 
			return super.getItem(index, cachedView, parent); 
		} 
	} 
	
	/**
	 * Day labels use the same green, sans-serif, 130-pixel styling as the numeric wheels, at text
	 * size 18.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> { 
		// Index of current item 
		int currentItem; 
		int currentValue; 

		public DateArrayAdapter(Context context, String[] items, int current) { 
			super(context, items); 
			this.currentValue = current; 
			setTextSize(18); 
		} 

		@Override 
		protected void configureTextView(TextView view) { 
			super.configureTextView(view); 
			view.setTextColor(getResources().getColor(R.color.green_color)); 
			view.setTypeface(Typeface.SANS_SERIF); 
			view.setHeight(130);
		} 

		@Override 
		public View getItem(int index, View cachedView, ViewGroup parent) { 
			currentItem = index; 
			return super.getItem(index, cachedView, parent); 
		} 
	} 
}
