package com.lanrevan.base.util;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;

import com.lanrevan.data.MessageTable;
import com.lanrevan.sms.SmsCodeReader;

/**
 * Counts down on the get-code button (seconds left), then gives the button its label back, makes
 * it clickable again and stops the code reader, if any. Build and start it on the UI thread: the
 * ticks come back on the thread that built it.
 */
public class SendCodeTimer extends CountDownTimer {

	private final Button button;

	private final SmsCodeReader reader;

	public SendCodeTimer(long millis, long interval, Activity activity, Button button, SmsCodeReader reader) {
		super(millis, interval);
		this.button = button;
		this.reader = reader;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setText(millisUntilFinished / 1000 + "s");
	}

	@Override
	public void onFinish() {
		button.setText(MessageTable.getMessage((byte) 35));
		button.setClickable(true);
		if (reader != null) {
			reader.stop();
		}
	}
}
