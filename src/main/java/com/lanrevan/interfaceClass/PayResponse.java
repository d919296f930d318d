package com.lanrevan.interfaceClass;

/**
 * A server answer: the HTTP code and the body text.
 */
public class PayResponse {
	private final int code;
	private final String body;

	public PayResponse(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}
}
