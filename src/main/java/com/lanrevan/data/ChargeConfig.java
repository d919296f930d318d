/*
 * Holds charge settings (language, product id, promotion id and ek), either parsed from an XML
 * asset by the first constructor or given directly to the second. Settings that are never found
 * keep their defaults: product id -1, language "th", and null for the rest.
 */
package com.lanrevan.data;

import android.app.Activity;
import android.util.Xml;

import com.lanrevan.base.util.PayUtils2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChargeConfig {
	private int productId = -1;
	private String lang = "th";
	private String promotionId = null;
	private String ek = null;

	public ChargeConfig(Activity activity,String fileName)
			throws XmlPullParserException, IOException {
		super();
		
		try {
			// The asset is opened through the activity's AssetManager; a missing file or malformed
			// XML throws to the caller.
			InputStream ins = activity.getResources().getAssets().open(fileName);
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setInput(ins, "utf-8");
	      //read data
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            switch (eventType) {
	                case XmlPullParser.START_TAG:
	                    // Only start tags named lang, ek, productId, promotionId or promotinId are
	                    // read; all other tags are skipped. If a tag repeats, its last value is
	                    // kept.
	                    if (parser.getName().equals("lang")) {
	                        // Example: " TH " is stored as "th".
	                        this.lang = new String(parser.nextText().trim().toLowerCase());
	                    }else if (parser.getName().equals("ek")) {
	                        this.ek = parser.nextText();
	                    } else if (parser.getName().equals("productId")) {
						// -1 is passed as the fallback for text that doesn't parse.
						this.productId = PayUtils2.parseInt(parser.nextText(), -1);
							} else if (parser.getName().equals("promotionId")
							|| parser.getName().equals("promotinId") ) {
	                        this.promotionId = parser.nextText();
	                    }
	                    break;
	                default:
	                	break;
	        	}
	        	eventType = parser.next();
	        }
	        ins.close();
		}catch (XmlPullParserException e){
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * lang must be non-null; ek stays null on this path.
	 */
	public ChargeConfig(String lang,int productId,String promotionId){
		this.lang = new String(lang);
		this.productId = productId;
		this.promotionId = promotionId;
	}

	public int getProductId() {
		return productId;
	}

	public String getLang() {
		return lang;
	}

	public String getPromotionId() {
		return promotionId;
	}
	
	public String getEk() {
		return ek;
	}

}
