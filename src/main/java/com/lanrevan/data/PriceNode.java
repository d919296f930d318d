/*
 * Describes one chargeable price: its price text, currency, the number an SMS is sent up to, and
 * the keyword. getPriceNodeList builds a price-keyed table of these from a JSON array in a
 * MapResult, keeping only elements with both price and shortcode. At the same time it refills the
 * shared price list, charge array and minimum price. Billing looks nodes of this type up by price
 * string in Client.m_hashChargeList for its short code and keyword.
 */
package com.lanrevan.data;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.PayTaskRunner;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.pay.Client;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceNode {
    private String priceTipKey;
    private String currency;
    private boolean defaultFlag = false;

    private String price;//price
    private String stringPre;//关键字
    private String upNum;//上行的号码

    /**
     * Sets price "500", TRF currency and tip key "Tools", and leaves upNum and stringPre null.
     */
    private PriceNode() {
        this.price = "500";
        currency = Config.K_CURRENCY_TRF;// currency default TRF
        priceTipKey = "Tools";
    }

    /**
     * Each argument is copied with the String constructor, so a null argument throws
     * NullPointerException. The tip key always starts empty, and getPriceNodeList passes an empty
     * currency.
     */
    public PriceNode(String price, String upNum, String stringPre, String currency) {
        this.price = new String(price);
        this.upNum = new String(upNum);// 上行号码
        this.stringPre = new String(stringPre);// 关键字
        this.currency = new String(currency);// TRF THB etc.
        this.priceTipKey = "";
    }

    public String getPriceTipKey() {
        return priceTipKey;
    }

    private void setPriceTipKey(String priceTipKey) {
        this.priceTipKey = priceTipKey;
    }

    public String getPriceCurrency() {
        return currency;
    }

    private void setPriceCurrency(String priceCurrency) {
        currency = priceCurrency;
    }

    /**
     * @return the price
     */
    public String getPrice() {
        return price;
    }

    /**
     * @return the stringPre
     */
    public String getStringPre() {
        return stringPre;
    }

    /**
     * @param stringPre the stringPre to set
     */
    public void setStringPre(String stringPre) {
        this.stringPre = stringPre;
    }

    public String getUpNum() {
        return upNum;
    }

    public void setUpNum(String upNum) {
        this.upNum = upNum;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    /**
     * Besides returning the map keyed by price string, this rebuilds Client.m_hashPriceList and
     * BlueManager.chargeArray and sets PayTaskRunner.minPrice. A missing key throws before
     * anything is parsed. On any later failure, the entries built so far are returned, and the
     * shared state is left partly filled.
     */
    public static HashMap<String, PriceNode> getPriceNodeList(ResponseParser.MapResult mapResult, String key)
            throws PayException {
        if (Client.m_hashPriceList == null) {
            Client.m_hashPriceList = new ArrayList<Integer>();
        }
        // Cleared before the key lookup below, so a missing key throws with the list already
        // empty.
        Client.m_hashPriceList.clear();

        HashMap<String, PriceNode> hashChargeList = new HashMap<String, PriceNode>();
        Object result = mapResult.getObject(key);

        try {
            // A value that is not a JSONArray fails here, before chargeArray is replaced. The old
            // array then stays while the price list is already empty.
            JSONArray json = (JSONArray) result;

            int price = 0;
            if (BlueManager.chargeArray != null) {
                BlueManager.chargeArray = null;
            }

            // One slot per array element, so positions match the response. For
            // [{"price":"500","shortcode":..},{"x":1},{"price":"1000","shortcode":..}] it becomes
            // [500, 0, 1000] and the price list [500, 1000]. An empty array gives a zero-length
            // array and leaves minPrice unchanged.
            BlueManager.chargeArray = new int[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObj = json.getJSONObject(i);

                if (jsonObj.has("price") && jsonObj.has("shortcode")) {
                    // hashChargeList
                    if (jsonObj.has("keyword")) {

                        // A repeated price string replaces the earlier node in the map, while the
                        // int list below keeps one entry per price.
                        hashChargeList.put(jsonObj.getString("price"),
                                new PriceNode(jsonObj.getString("price"), jsonObj
                                        .getString("shortcode"),
                                        jsonObj.getString("keyword"), ""));
                    } else {

                        hashChargeList.put(jsonObj.getString("price"),
                                new PriceNode(jsonObj.getString("price"), jsonObj
                                        .getString("shortcode"), "", ""));
                    }

                    price = PayUtils2.parseInt(jsonObj.getString("price"), 0);

                    // Takes the minimum price, so prices 1000, 500 and 2000 give 500. The first
                    // element with price and shortcode seeds the value.
                    if (Client.m_hashPriceList.isEmpty()) {
                        PayTaskRunner.minPrice = price;
                    }

                    if (price < PayTaskRunner.minPrice) {
                        PayTaskRunner.minPrice = price;
                    }

                    // if not contains , store
                    if (!Client.m_hashPriceList.contains(price)) {
                        Client.m_hashPriceList.add(price);
                    }

                    BlueManager.chargeArray[i] = price;
                } else {
                    BlueManager.chargeArray[i] = 0;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return hashChargeList;
        }

        return hashChargeList;
    }

}
