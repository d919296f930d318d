package com.lanrevan.data;

import java.text.MessageFormat;

/**
 * The texts the SDK shows, by index. Texts with {0}-style places are filled by formatMessage.
 */
public class MessageTable {

	private static final String[] MESSAGES = new String[71];

	static {
		MESSAGES[0] = "OK";
		MESSAGES[1] = "Cancel";
		MESSAGES[2] = "Please enter your phone number";
		MESSAGES[3] = "Processing, please wait...";
		MESSAGES[4] = "Please fill in every card field";
		MESSAGES[5] = "Checking the payment result ({0})...";
		MESSAGES[6] = "The verification code could not be sent, please try again";
		MESSAGES[7] = "LanreVan is not initialized";
		MESSAGES[9] = "Network error, please check your connection";
		MESSAGES[10] = "Payment cancelled";
		MESSAGES[12] = "Price error: {0}";
		MESSAGES[15] = "Do you confirm this payment?";
		MESSAGES[16] = "Please install LINE to pay with LINE Pay";
		MESSAGES[19] = "This is not a valid {0} phone number";
		MESSAGES[20] = "Please enter the verification code";
		MESSAGES[21] = "The verification code is wrong";
		MESSAGES[23] = "Please bind your bank card first:";
		MESSAGES[24] = "Open";
		MESSAGES[26] = "Pay with this payment code";
		MESSAGES[27] = "Payment channel";
		MESSAGES[28] = "Price";
		MESSAGES[29] = "Fee";
		MESSAGES[30] = "Payment successful";
		MESSAGES[31] = "Payment pending";
		MESSAGES[32] = "Payment failed";
		MESSAGES[35] = "Get code";
		MESSAGES[40] = "Card number";
		MESSAGES[41] = "Serial number";
		MESSAGES[42] = "Choose a payment channel";
		MESSAGES[52] = "Buy coins";
		MESSAGES[54] = "Price:";
		MESSAGES[55] = "Channel:";
		MESSAGES[56] = "Send the SMS for me";
		MESSAGES[57] = "I will send it myself";
		MESSAGES[58] = "Read the code automatically";
		MESSAGES[59] = "Customer service";
		MESSAGES[60] = "Reply to the confirmation SMS automatically";
		MESSAGES[61] = "A confirmation SMS was sent to {0}. {1} {2}";
		MESSAGES[62] = "Tap confirm to get the payment SMS";
		MESSAGES[63] = "Enter your Telkomsel number";
		MESSAGES[64] = "Send {0} to {1}. {2}";
		MESSAGES[65] = "{0} {1} {2}";
		MESSAGES[66] = "Reply to that SMS to finish the payment.";
		MESSAGES[67] = "The confirmation SMS will be answered for you.";
		MESSAGES[68] = "The code will be filled in for you.";
		MESSAGES[69] = "Confirm";
		MESSAGES[70] = "Or let the app send it.";
	}

	public static String getMessage(byte index) {
		if (index < 0 || index >= MESSAGES.length || MESSAGES[index] == null) {
			return "";
		}
		return MESSAGES[index];
	}

	public static String formatMessage(byte index, Object[] args) {
		return format(getMessage(index), args);
	}

	public static String format(String pattern, Object[] args) {
		return MessageFormat.format(pattern.replace("'", "''"), args);
	}
}
