/*
 * Receives a result kind, status code, command value and the affected payment order.
 */
package com.lanrevan.interfaceClass;

import com.lanrevan.data.PaymentOrder;

public interface ExecuteCallback {
	void onExecute(int what, int status, int cmd, PaymentOrder pay);
}
