package com.lanrevan.interfaceClass;

import android.view.View;

import java.util.Calendar;

/**
 * Drops a tap that comes less than a second after the last handled one. Callers reset
 * lastClickTime to 0 after a rejected input, so the next tap is handled at once.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
	public static final int MIN_CLICK_DELAY_TIME = 1000;

	public long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
