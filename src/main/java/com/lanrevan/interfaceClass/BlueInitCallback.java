package com.lanrevan.interfaceClass;

/**
 * The host's init callback: code "200" when the SDK is ready, "404" with the reason otherwise.
 */
public interface BlueInitCallback {
	void initComplete(String code, String msg);
}
