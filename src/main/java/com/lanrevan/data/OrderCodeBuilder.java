/*
 * Builds order code strings from the operator, product, charge type, price and promotion id given
 * to the constructor, plus a timestamp taken at construction. buildCode pads every field with "A"
 * to a fixed width. The other three builders zero-pad the product id and append a caller-supplied
 * transaction id after a lead digit. Every builder throws IllegalArgumentException for the card
 * operator, and padLeft throws the same when a field is wider than its slot.
 */
package com.lanrevan.data;

public class OrderCodeBuilder {
	public static final int TYPE_ONE = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_FOUR = 4;

	private static final String ALPHA_PAD = "A";
	private static final String ZERO_PAD = "0";

	private final int version = 2; // 版本号
	private final int operator; // 运营商
	private final int productId; // 产品id
	private final int type; // 计费类型
	private final int price; //价格
	private final String promotionId; // 推广id
	private final String timestamp; // 时间戳

	public OrderCodeBuilder(int operator, int productId, int type, int price,
			String promotionId) {
		this.operator = operator;
		this.productId = productId;
		this.type = type;
		this.price = price;
		this.promotionId = promotionId;
		// Keeps the last four digits of the current millisecond time, 0 to 9999, so all codes from
		// one builder share them; a value like 42 is padded later.
		long timestampLong = System.currentTimeMillis() % 10000;
		this.timestamp = String.valueOf(timestampLong);
	}
	
	/**
	 * 订单号: version+operator+productId+type+price+promotionId+timestamp，各段左侧以A补齐
	 */
	public String buildCode(){
		if(this.operator == Config.OPERATOR_CARD){
			// 不支持该运营商
			throw new IllegalArgumentException("not support operator");
		}
		
		// The widths 1+1+3+1+8+4+4 give a 22-character code. Example: operator 1, product 5, type
		// 2, price 100, promotion "1000" and timestamp "42" give "21AA52AAAAA1001000AA42".
		String versionStr = padLeft(String.valueOf(this.version), 1, ALPHA_PAD);
		String sServerOperatorID = padLeft(String.valueOf(this.operator), 1, ALPHA_PAD); 
		String productIdStr = padLeft(String.valueOf(this.productId), 3, ALPHA_PAD);
		String sOrderType = padLeft(String.valueOf(this.type), 1, ALPHA_PAD);
		String priceStr = padLeft(String.valueOf(this.price), 8, ALPHA_PAD);
		// A null promotionId becomes the text "null", which fits the four-character slot.
		String promotionIdStr = padLeft(String.valueOf(this.promotionId), 4, ALPHA_PAD);
		String timestamp = padLeft(this.timestamp, 4, ALPHA_PAD);
		
		return versionStr + sServerOperatorID + productIdStr + sOrderType 
				+ priceStr + promotionIdStr + timestamp; 
	}
	
	/**
	 * 短订单号: version + 4位productId + transactionId
	 */
	public String buildShortCode(String transactionId){
		if(this.operator == Config.OPERATOR_CARD){
			throw new IllegalArgumentException("not support operator");
		}
		// Example: product 37 and transaction "T1" give "20037T1"; the transaction id is neither
		// checked nor padded.
		String sVersion = padLeft(String.valueOf(version),1, ZERO_PAD); 
		String productIdStr = padLeft(String.valueOf(productId), 4, ZERO_PAD); 
		return sVersion + productIdStr + transactionId;
	}
	
	/**
	 * 订单号: 4 + orderKey + result + 8位productId + transactionId
	 */
	public String buildPrefixedCode(String transactionId, int iOrderKey,int iResult) {

		if(this.operator == Config.OPERATOR_CARD){
			throw new IllegalArgumentException("not support operator");
		}
		// Order key and result must each be one character, so 0 to 9. Example: key 1, result 0 and
		// product 37 give "41000000037" followed by the transaction id.
		String sReqUsedOrderType = padLeft(String.valueOf(iOrderKey),1,ZERO_PAD) ; //pad
		String sRspCheckInfo = padLeft(String.valueOf(iResult), 1, ZERO_PAD);
		String sOrderFirstFlag = padLeft(String.valueOf(4), 1, ZERO_PAD);//pad (4)
		String sServerProductId = padLeft(String.valueOf(productId), 8, ZERO_PAD);
		return sOrderFirstFlag + sReqUsedOrderType + sRspCheckInfo + sServerProductId + transactionId;
	}
	
	/**
	 * 订单号: 6 + 4位productId + transactionId
	 */
	public String buildPrefix6Code(String transactionId){
		if(this.operator == Config.OPERATOR_CARD){
			throw new IllegalArgumentException("not support operator");
		}
		// Example: product 37 gives "60037" followed by the transaction id.
		String productIdStr = padLeft(String.valueOf(productId), 4, ZERO_PAD);
		return "6"+productIdStr+transactionId;
	}
	
	/**
	 * 去除补齐字符A
	 * 
	 * @param paddedStr
	 * @return
	 */
	private String stripPadding(String paddedStr) {
		String cleanStr = paddedStr.replaceAll(ALPHA_PAD, "");
		return cleanStr;
	}

	/**
	 * Prepends one copy of paddedChar for each missing position, so ("42", 4, "A") gives "AA42".
	 * An input already at full width comes back unchanged.
	 */
	private String padLeft(String input, int expectLeng, String paddedChar) {
		if (input.length() > expectLeng) {
			throw new IllegalArgumentException(input
					+ " length can not be more than " + expectLeng);
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < expectLeng - input.length(); i++) {
			builder.append(paddedChar);
		}
		builder.append(input);
		return builder.toString();
	}

	public int getVersion() {
		return version;
	}

	public int getOperator() {
		return operator;
	}

	public int getProductId() {
		return productId;
	}

	public int getType() {
		return type;
	}

	public int getPrice() {
		return price;
	}

	public String getPromotionId() {
		return promotionId;
	}
}
