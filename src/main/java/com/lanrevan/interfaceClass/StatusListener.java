/*
 * Status codes SUCCESS (1), FAILURE (-1) and PENDING (2) for onStatus, which also takes a
 * description.
 */
package com.lanrevan.interfaceClass;

public interface StatusListener {

	int SUCCESS = 1;
	
	int FAILURE = -1;
	
	int PENDING = 2;
	
	void onStatus(int status, String desc);
}
