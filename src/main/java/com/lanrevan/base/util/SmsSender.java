package com.lanrevan.base.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends a payment SMS and waits once for its sent broadcast: a sent SMS is reported with what=2
 * (SHOW_SMS_SEND_FINISH, which starts the result check), a failed one with what=3 and
 * SMS_SEND_FAILED.
 */
public class SmsSender {

	/**
	 * Action of the sent PendingIntent. Each send appends its own number, so one SMS's result is
	 * never taken for another's.
	 */
	public static final String ACTION_SMS_SENT = "com.lanrevan.SMS_SENT";

	private static final AtomicInteger sendCount = new AtomicInteger();

	/**
	 * Sends prefix + the billing's SMS content to the billing's short code.
	 */
	public static boolean send(Billing billing, String prefix) throws PayException {
		return send(billing, billing.getShortCode(), prefix + billing.getSmsContent());
	}

	/**
	 * Sends text to shortCode. Returns whether the send was started: false when SmsManager refuses
	 * or throws. The sent result is reported later, from the broadcast.
	 */
	public static boolean send(final Billing billing, String shortCode, String text) {
		final Activity activity = billing.getActivity();
		String action = ACTION_SMS_SENT + "." + sendCount.incrementAndGet();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				activity.unregisterReceiver(this);
				PayLogger.info("sms sent result:" + getResultCode());
				if (getResultCode() == Activity.RESULT_OK) {
					BlueManager.mExecuteCallback.onExecute(Config.SHOW_SMS_SEND_FINISH, 0, 0, billing);
				} else {
					BlueManager.mExecuteCallback.onExecute(Config.SHOW_SMS_SEND_SUCCESS, ErrorCode.SMS_SEND_FAILED, 0, billing);
				}
			}
		};
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(receiver, filter);
		}
		try {
			Intent sent = new Intent(action).setPackage(activity.getPackageName());
			PendingIntent sentIntent = PendingIntent.getBroadcast(activity, 0, sent, PendingIntent.FLAG_IMMUTABLE);
			SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? activity.getSystemService(SmsManager.class) : SmsManager.getDefault();
			PayLogger.info("send sms to " + shortCode + ": " + text);
			smsManager.sendTextMessage(shortCode, null, text, sentIntent, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			activity.unregisterReceiver(receiver);
			return false;
		}
	}
}
