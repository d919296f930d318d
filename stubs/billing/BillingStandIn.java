/*
 * A plain stand-in for the billing, statistics, OTP and LINE servers the library talks to, which
 * can't be had. It is not those servers: it answers their URLs from each request's own fields, and
 * says "unpaid" (status 601) wherever it is asked whether money was taken, unless test code has
 * called setPaid(true). Runs reach it by pointing http.proxyHost/http.proxyPort at it.
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves proxied requests (absolute request URIs), routed on the path and, for the bare API host,
 * on the host.
 */
public class BillingStandIn {

	private static final String API_HOST = "api.gateway.example";
	private static final String REPLY_TIP = "Reply YES to confirm the payment.";
	private static final String[] TRF_TIERS = {"10", "20", "50", "100"};

	private final HttpServer server;
	private volatile boolean paid = false;
	private final Map<String, String> otpCodes = new ConcurrentHashMap<String, String>();
	private final AtomicInteger otpCount = new AtomicInteger();
	private final Map<String, String> confirming = new ConcurrentHashMap<String, String>();

	private BillingStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Binds 127.0.0.1 on a free port and starts serving.
	 */
	public static BillingStandIn start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final BillingStandIn standIn = new BillingStandIn(server);
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Only test code calls this: true turns every "was money taken" answer from 601 into 200.
	 */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/**
	 * The last OTP code made for this msisdn (as the request sent it), or null.
	 */
	public String otpFor(String msisdn) {
		return otpCodes.get(msisdn);
	}

	/**
	 * The telco name whose confirmation SMS this msisdn (as the request sent it) waits for after
	 * its number was submitted (xl, indosat, hutchison), or null.
	 */
	public String confirmingTelco(String msisdn) {
		return confirming.get(msisdn);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestURI().getHost();
		int code = 200;
		String answer;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			JSONObject json = answer(host, path, parseForm(query != null && body.isEmpty() ? query : body));
			if (json == null) {
				code = 404;
				json = new JSONObject().put("status", 404);
			}
			answer = json.toString();
		} catch (Exception e) {
			code = 500;
			answer = "{\"status\":500}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * The answer for one URL of the protocol, or null for a URL it does not know.
	 */
	private JSONObject answer(String host, String path, Map<String, String> form) throws JSONException {
		switch (path) {
			case "/charge/charge/getConfig":
				return config(field(form, "imsi"));
			case "/charge/order/generateOrder":
				// An order needs the SIM's telco; smsMsg starts with the item name, which carries
				// the transaction id.
				if (field(form, "telco").isEmpty()) {
					return new JSONObject().put("status", "400").put("msg", "unknown telco");
				}
				return new JSONObject().put("status", "200")
						.put("orderId", "O" + field(form, "smsMsg").split("#")[0]);
			case "/bank":
				// The bank page's script hands this to the app's entry.callback.
				return new JSONObject().put("status", chargeStatus())
						.put("transactionId", field(form, "transactionId"));
			case "/charge/service/queryTrans":
				return new JSONObject().put("status", chargeStatus())
						.put("transactionId", field(form, "transactionId"));
			case "/charge/service/cashcard":
			case "/charge/dtacSms/mobileRequestDirect":
			case "/thaiCharge/baiduPay/indosatPay":
			case "/thaiCharge/baiduPay/smartFrenPay":
				return new JSONObject().put("status", chargeStatus());
			case "/charge/paysBySms/initPayment":
				// The DCB charge sends the IMSI; the msisdn submit of the telco dialog does not.
				if (form.containsKey("imsi")) {
					return new JSONObject().put("status", chargeStatus());
				}
				return initPayment(form);
			case "/charge/payByOffline/doPayByOffline":
			case "/charge/test/createOfflineOrder":
				return offlineOrder(form);
			case "/charge/linepay/linePayRequest":
				return new JSONObject().put("status", 200)
						.put("info.paymentUrl.app", "line://pay/" + field(form, "transactionid"));
			case "/userCenter/sendVerificationCode":
				return requestOtp(field(form, "msisdn"));
			case "/userCenter/verificationCodeValidate":
				return verifyOtp(field(form, "msisdn"), field(form, "code"));
			case "/sdk/report":
				return new JSONObject().put("status", 200);
			case "/":
				// The one DCB interface for all telcos is the bare API URL.
				if (API_HOST.equals(host)) {
					return new JSONObject().put("status", chargeStatus());
				}
				return null;
			default:
				return null;
		}
	}

	private int chargeStatus() {
		return paid ? 200 : 601;
	}

	/**
	 * IMSI = MCC(3) MNC(2) MSIN(10): the MCC gives the country, the MNC the telco and the price
	 * codes, the first five MSIN digits the DcbInfo, the sixth showSecondDialog (1 on).
	 */
	private JSONObject config(String imsi) throws JSONException {
		String padded = (imsi + "000000000000000").substring(0, 15);
		String mcc = padded.substring(0, 3);
		String mnc = padded.substring(3, 5);
		String msin = padded.substring(5);

		int countryCode = 0;
		int[] prices = {};
		int operatorId = 0;
		String telcoName = "";
		if ("520".equals(mcc)) {
			countryCode = 66;
			prices = new int[] {1000, 2000, 5000, 10000};
			if ("01".equals(mnc) || "03".equals(mnc)) {
				operatorId = 2;
				telcoName = "ais";
			} else if ("00".equals(mnc) || "04".equals(mnc)) {
				operatorId = 1;
				telcoName = "truemove";
			} else if ("05".equals(mnc) || "18".equals(mnc)) {
				operatorId = 3;
				telcoName = "dtac";
			}
		} else if ("510".equals(mcc)) {
			countryCode = 62;
			prices = new int[] {5000, 10000, 20000, 50000};
			if ("10".equals(mnc)) {
				telcoName = "telkomsel";
			} else if ("11".equals(mnc)) {
				telcoName = "xl";
			} else if ("01".equals(mnc) || "21".equals(mnc)) {
				telcoName = "indosat";
			} else if ("89".equals(mnc)) {
				telcoName = "hutchison";
			} else if ("09".equals(mnc) || "28".equals(mnc)) {
				telcoName = "smartfren";
			}
		} else if ("452".equals(mcc)) {
			countryCode = 84;
			prices = new int[] {10000, 20000, 50000, 100000};
		} else if ("460".equals(mcc)) {
			countryCode = 86;
			prices = new int[] {1000, 2000, 5000, 10000};
		}

		JSONArray priceList = new JSONArray();
		JSONArray trfList = new JSONArray();
		for (int i = 0; i < prices.length; i++) {
			priceList.put(new JSONObject().put("price", String.valueOf(prices[i]))
					.put("shortcode", shortCode(mnc, prices[i])).put("keyword", keyword(mnc, prices[i])));
			trfList.put(new JSONObject().put("trf", TRF_TIERS[i]).put("price", String.valueOf(prices[i])));
		}

		JSONObject telcoTips = new JSONObject()
				.put("xl", REPLY_TIP).put("indosat", REPLY_TIP).put("hutchison", REPLY_TIP)
				.put("telkomsel", "Send the SMS shown to the short code to pay.")
				.put("smartfren", "Enter the code we send to your number by SMS.");
		JSONObject dcbInfo = new JSONObject()
				.put("type", digit(msin, 0)).put("dcbMode", digit(msin, 1))
				.put("telkomselMode", digit(msin, 2)).put("smsMode", digit(msin, 3))
				.put("dcbType", digit(msin, 4)).put("telcoTips", telcoTips);

		JSONObject bankCharge = new JSONObject()
				.put("supported", countryCode == 66 ? 1 : 0).put("shortCode", "48" + mnc)
				.put("fee", 4000).put("atmFee", 4000).put("otcFee", 5000)
				.put("vnBankUrl", "http://vn.gateway.example/bank")
				.put("idBankUrl", "http://id.gateway.example/bank");

		JSONObject apiUrlMap = new JSONObject()
				.put("TH", "http://th.gateway.example").put("ID", "http://id.gateway.example")
				.put("VN", "http://vn.gateway.example").put("CN", "http://cn.gateway.example");

		return new JSONObject()
				.put("status", 200)
				.put("countryCode", countryCode)
				.put("operatorId", operatorId)
				.put("telcoName", telcoName)
				.put("prices", priceList)
				.put("trfPrices", trfList)
				.put("apiUrl", "http://" + API_HOST)
				.put("statUrl", "http://stat1.billing.example/")
				.put("smsUrl", "http://sms.gateway.example")
				.put("queryTransUrl", "http://" + API_HOST + "/charge/service/queryTrans")
				.put("userCentreUrl", "http://user.gateway.example")
				.put("apiUrlMap", apiUrlMap)
				.put("spliteFlag", "#")
				.put("showSecondDialog", digit(msin, 5) == 1 ? 1 : 0)
				.put("dcbInfo", dcbInfo)
				.put("bankCharge", bankCharge)
				.put("blueWallet", new JSONObject().put("showShopping", 1).put("coinsNoLength", 10))
				.put("uploadErrorCodes", new JSONArray().put(400).put(402).put(500));
	}

	/**
	 * Telkomsel's answer carries the keyword SMS to send; the other telcos confirm by SMS later.
	 */
	private JSONObject initPayment(Map<String, String> form) throws JSONException {
		JSONObject json = new JSONObject().put("status", 200);
		if ("telkomsel".equals(field(form, "telco_name"))) {
			int price = Integer.parseInt(field(form, "price"));
			json.put("shortcode", shortCode("10", price))
					.put("content", keyword("10", price) + " " + field(form, "transactionId"));
		} else {
			confirming.put(field(form, "msisdn"), field(form, "telco_name"));
		}
		return json;
	}

	/**
	 * A pending order whose payment code comes from the provider, the bank and the transaction id.
	 */
	private JSONObject offlineOrder(Map<String, String> form) throws JSONException {
		String prefix = "otc".equals(field(form, "provider")) ? "7" : "8" + field(form, "bankType");
		long number = field(form, "transactionid").hashCode() & 0xffffffffL;
		return new JSONObject().put("status", 201).put("payment_code", prefix + String.format("%010d", number));
	}

	private JSONObject requestOtp(String msisdn) throws JSONException {
		int hash = (msisdn + "#" + otpCount.incrementAndGet()).hashCode();
		otpCodes.put(msisdn, String.format("%06d", Math.floorMod(hash, 1000000)));
		return new JSONObject().put("code", 1);
	}

	private JSONObject verifyOtp(String msisdn, String code) throws JSONException {
		if (code.equals(otpCodes.get(msisdn))) {
			return new JSONObject().put("code", 1).put("msisdn", msisdn);
		}
		return new JSONObject().put("code", 0).put("message", "Wrong verification code");
	}

	private static String shortCode(String mnc, int price) {
		return "4" + mnc + (price / 1000);
	}

	private static String keyword(String mnc, int price) {
		return "P" + mnc + price;
	}

	private static int digit(String text, int index) {
		return Character.digit(text.charAt(index), 10);
	}

	private static String field(Map<String, String> form, String name) {
		String value = form.get(name);
		return value == null ? "" : value;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
