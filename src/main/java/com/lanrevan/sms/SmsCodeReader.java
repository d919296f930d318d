package com.lanrevan.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.lanrevan.base.log.PayLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While started, reads each incoming SMS and puts its verification code (the first run of 4 to 8
 * digits) into the code field on the UI thread.
 */
public class SmsCodeReader {

    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private final Activity activity;

    private final EditText codeInput;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder body = new StringBuilder();
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                body.append(message.getMessageBody());
            }
            Matcher matcher = CODE.matcher(body);
            if (matcher.find()) {
                final String code = matcher.group();
                PayLogger.info("sms code read: " + code);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeInput.setText(code);
                    }
                });
            }
        }
    };

    public SmsCodeReader(Activity activity, EditText codeInput) {
        this.activity = activity;
        this.codeInput = codeInput;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // SMS_RECEIVED comes from the telephony process, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Stops listening; stopping again, or before start, does nothing.
     */
    public void stop() {
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
