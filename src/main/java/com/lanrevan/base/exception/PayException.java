package com.lanrevan.base.exception;

/**
 * Checked exception of the payment flow; the code is an ErrorCode or a server status.
 */
public class PayException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public PayException(int code, String message) {
		super(message);
		this.code = code;
	}

	public PayException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
