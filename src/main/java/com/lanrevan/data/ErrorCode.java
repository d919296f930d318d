package com.lanrevan.data;

/**
 * Result codes handed to the host's callback. 200, 201 and 603 are shared with the billing
 * server; the others are the SDK's own.
 */
public class ErrorCode {
	public static final int RESPONSE_OK = 200;
	public static final int REQUEST_OK = 200;
	public static final int CODE_OK = 200;
	public static final int STATUS_OK = 200;
	public static final int CODE_SUCCESS = 200;
	public static final int PENDING = 201;
	public static final int CODE_PENDING = 201;
	public static final int USER_CANCEL = 603;

	public static final int ERROR = 400;
	public static final int PARAM_ERROR = 401;
	public static final int PAY_ERROR = 402;
	public static final int DATA_ERROR = 403;
	public static final int CHARGE_UNAVAILABLE = 405;
	public static final int CHECK_STATE_ERROR = 406;
	public static final int CODE_PARSE_ERROR = 407;
	public static final int NETWORK_ERROR = 408;
	public static final int CODE_RESPONSE_ERROR = 409;
	public static final int REQUEST_ERROR = 410;
	public static final int SMS_SEND_FAILED = 411;
	public static final int FALLBACK_FAILED = 412;
	public static final int ERROR_WITH_DESC = 413;
	public static final int FAILURE_WITH_DESC = 414;
	public static final int BANK_CHECK_REQUIRED = 415;
	public static final int SYSTEM_ERROR = 500;

	public static String getDescription(int code) {
		switch (code) {
		case 200:
			return "success";
		case PENDING:
			return "pending";
		case USER_CANCEL:
			return "user cancel";
		case ERROR:
			return "error";
		case PARAM_ERROR:
			return "parameter error";
		case PAY_ERROR:
			return "pay error";
		case DATA_ERROR:
			return "data error";
		case CHARGE_UNAVAILABLE:
			return "charge unavailable on this SIM";
		case CHECK_STATE_ERROR:
			return "check state error";
		case CODE_PARSE_ERROR:
			return "response parse error";
		case NETWORK_ERROR:
			return "network error";
		case CODE_RESPONSE_ERROR:
			return "server response error";
		case REQUEST_ERROR:
			return "request error";
		case SMS_SEND_FAILED:
			return "sms send failed";
		case FALLBACK_FAILED:
			return "fallback sms failed";
		case BANK_CHECK_REQUIRED:
			return "bank check required";
		case SYSTEM_ERROR:
			return "system error";
		default:
			return "failed:" + code;
		}
	}
}
