package com.lanrevan.example;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.lanrevan.interfaceClass.BlueInitCallback;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.IPayCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host: a game's activity that ships assets/LanreVan.ref, calls the SDK and prints
 * what the SDK hands back.
 */
public class HostActivity extends Activity {
	/** Set to run the host as one that ships no LanreVan.ref. */
	public static boolean withoutRef;

	public final List<String> initResults = new ArrayList<String>();
	public final List<BlueMessage> payResults = new ArrayList<BlueMessage>();
	private Resources bareResources;

	public final BlueInitCallback initCallback = new BlueInitCallback() {
		@Override
		public void initComplete(String code, String msg) {
			System.out.println("initComplete " + code + " " + msg);
			initResults.add(code);
		}
	};

	public final IPayCallback payCallback = new PayCallback(this);

	static class PayCallback extends IPayCallback {
		private final transient HostActivity host;

		PayCallback(HostActivity host) {
			this.host = host;
		}

		@Override
		public String onPrepared() {
			return null;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onFinished(BlueMessage message) {
			System.out.println("onFinished " + message + " desc=" + message.getDesc());
			host.payResults.add(message);
		}
	}

	/** A host without the ref file: its resources hold no assets of its own. */
	@Override
	@SuppressWarnings("deprecation")
	public Resources getResources() {
		if (!withoutRef) {
			return super.getResources();
		}
		if (bareResources == null) {
			Resources own = super.getResources();
			bareResources = new Resources(new AssetManager(), own.getDisplayMetrics(), own.getConfiguration());
		}
		return bareResources;
	}
}
