package com.lanrevan.pay;

import android.text.TextUtils;

/**
 * Code definition of payment publishers.
 *
 */
public class PublisherCode {
    /**
     * SMS payment type.
     *
     */
    public static final String PUBLISHER_SMS = "SMS";

    /**
     * SMS v2 payment type.
     *
     */
    public static final String PUBLISHER_SMS_V2 = "SMSV2";

    /**
     * Bank charge payment type.
     */
    public static final String PUBLISHER_BANK = "bankcharge";
    /**
     * LINEBILLS payment type.
     */
    public static final String PUBLISHER_LINE = "line";
    /**
     * BLUECOINS payment type.
     */
    public static final String PUBLISHER_BLUECOIN = "bluecoins";
    /**
     * 12CALL payment type.
     */
    public static final String PUBLISHER_12CALL = "12call";
    /**
     * TRUEMONEY payment type.
     */
    public static final String PUBLISHER_TRUEMONEY = "truemoney";
    /**
     * DTAC payment type.
     */
    public static final String PUBLISHER_DTAC = "dtac";

    /**
     * HAPPY payment type.
     */
    public static final String PUBLISHER_HAPPY = "happy";

    /**
     * Vietnam_bank payment type.
     */
    public static final String PUBLISHER_VN_BANK = "vnbank";
    /**
     * Mobifone payment type.
     */
    public static final String PUBLISHER_MOBIFONE = "mobifone";
    /**
     * VINAPHONE payment type.
     */
    public static final String PUBLISHER_VINAPHONE = "vinaphone";
    /**
     * VIETTEL payment type.
     */
    public static final String PUBLISHER_VIETTEL = "viettel";
    /**
     * VTC payment type.
     */
    public static final String PUBLISHER_VTC = "vtc";
    
    /**
     * Not listed in any PUBLISHERS_COUNTRY row, so isPublisherValid returns false for it.
     */
    @Deprecated
    public static final String PUBLISHER_HOPE = "hope";
    
    /**
     * Also absent from every row, so isPublisherValid rejects it.
     */
    @Deprecated
    public static final String PUBLISHER_UNIPIN = "unipin";

    /**
     * IDBANK payment type.
     */
    public static final String PUBLISHER_ID_BANK = "idbank";

    /**
     * LytoCard payment type.
     */
    public static final String PUBLISHER_LYTOCARD = "lytocard";

    /**
     * Indomog payment type.
     */
    public static final String PUBLISHER_MOGPLAY = "indomog";
    /**
     * Offline ATM payment type.
     */
    public static final String PUBLISHER_OFFLINE_ATM = "atm";

    /**
     * permata atm payment type.
     */
    public static final String PUBLISHER_OFFLINE_ATM_PERMATABANK = "atm_permata";

    /**
     * atm mandiri bank payment type.
     */
    public static final String PUBLISHER_OFFLINE_ATM_MANDIRIBANK = "atm_mandiri";

    /**
     * otc payment type.
     */
    public static final String PUBLISHER_OFFLINE_OTC = "otc";

    /**
     * indosat payment type.
     */
    public static final String PUBLISHER_DCB_INDOSAT = "dcb_indosat";

    /**
     * smartfren payment type.
     */
    public static final String PUBLISHER_DCB_SMARTFREN = "dcb_smartfren";

    /**
     * xl payment type.
     */
    public static final String PUBLISHER_DCB_XL = "dcb_xl";

    /**
     * Unified interface for telcos with one interface.
     */
    public static final String PUBLISHER_DCB = "dcb";

    /**
     * Like PUBLISHER_DCB, PUBLISHER_HAPPY and the dcb_ codes, this is not in row 0, so
     * isPublisherValid rejects it.
     */
    public static final String PUBLISHER_DCB_TELENOR = "telenor";

    /**
     * 2D array of available publishers. Row 0 is used for validity checks.
     *
     */
    public static final String[][] PUBLISHERS_COUNTRY = {
            // all payment types
            {PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_BANK, PUBLISHER_LINE, PUBLISHER_BLUECOIN, PUBLISHER_12CALL, PUBLISHER_TRUEMONEY, PUBLISHER_DTAC,
                    // Below elements are duplicated.
                    PUBLISHER_BANK, PUBLISHER_LINE, PUBLISHER_BLUECOIN, PUBLISHER_12CALL, PUBLISHER_TRUEMONEY, PUBLISHER_DTAC, PUBLISHER_VN_BANK,
                    PUBLISHER_VIETTEL, PUBLISHER_MOBIFONE, PUBLISHER_VINAPHONE, PUBLISHER_VTC,
                    PUBLISHER_ID_BANK, PUBLISHER_LYTOCARD, PUBLISHER_MOGPLAY,
                    PUBLISHER_OFFLINE_ATM, PUBLISHER_OFFLINE_ATM_PERMATABANK,
                    PUBLISHER_OFFLINE_ATM_MANDIRIBANK, PUBLISHER_OFFLINE_OTC},
            // payment type for Thailand
            {PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_BANK, PUBLISHER_LINE, PUBLISHER_BLUECOIN, PUBLISHER_12CALL, PUBLISHER_TRUEMONEY, PUBLISHER_DTAC,
                    PUBLISHER_HAPPY},
            // payment type for Vietnam
            {PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_VN_BANK, PUBLISHER_VIETTEL,
                    PUBLISHER_MOBIFONE, PUBLISHER_VINAPHONE, PUBLISHER_VTC}, {PUBLISHER_SMS,
            PUBLISHER_SMS_V2, PUBLISHER_ID_BANK, PUBLISHER_LYTOCARD,
            PUBLISHER_MOGPLAY, PUBLISHER_OFFLINE_ATM,
            PUBLISHER_OFFLINE_ATM_PERMATABANK,
            PUBLISHER_OFFLINE_ATM_MANDIRIBANK, PUBLISHER_OFFLINE_OTC}};

    /**
     * Check the publisher parameter validity.
     *
     * @param publisher publisher string to check.
     * @return true if valid, false otherwise.
     */
    public static boolean isPublisherValid(String publisher) {
        // Null and "" are rejected before any lookup.
        if (TextUtils.isEmpty(publisher)) {
            return false;
        }
        // Only row 0 is consulted, so the country rows play no part here. "ui" is accepted even
        // though no row lists it. Duplicate entries in row 0 do not change the result.
        if (!containsPublisher(PUBLISHERS_COUNTRY[0], publisher) && !"ui".equals(publisher)) {
            return false;
        }
        return true;
    }

    /**
     * pub must be non-null; the only caller here passes it after the empty check. An empty array
     * gives false.
     */
    private static boolean containsPublisher(String[] publishers, String pub) {
        for (int i = 0; i < publishers.length; i++) {
            // This is a case-sensitive substring match, not an equality test. "perm" passes
            // because it occurs inside "atm_permata", and "S" passes through "SMS", while "sms"
            // fails.
            if (publishers[i].indexOf(pub) != -1) {
                return true;
            }
        }
        return false;
    }
}
