/*
 * Holds the constant strings the app shares: endpoint URLs built from one base address, preference
 * keys, and the JSON field names of server answers, plus a few mutable static counters and lists.
 * The URLs are static finals computed when the class is first loaded, so the base address is read
 * once and every endpoint follows it. BuyCreditTask, for one, posts to API_BUY_CREDIT with the
 * credentials stored under USER and PWD.
 */
package org.linphone.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Server addresses, JSON keys of its answers and preference keys.
 */
public class Config {

    // ========================================
    // Server: settings, by default the stub server on this machine (stubs/server)
    // ========================================
    public static final String SERVER = System.getProperty("africallshop.server", "http://localhost:8900");
    /**
     * A separate base address with its own system property and port, falling back to the given
     * default when the property is unset. None of the endpoint constants below derive from it, so
     * changing SERVER does not move it.
     */
    public static final String SOCKET_URL = System.getProperty("africallshop.socket", "http://localhost:8901");

    /**
     * Each endpoint is SERVER plus a fixed path, so SERVER must have no trailing slash; a base
     * ending in / gives a doubled slash before every path.
     */
    public static final String API_LOGIN_URL = SERVER + "/login";
    public static final String API_LOGIN_FACEBOOK_URL = SERVER + "/login/facebook";
    public static final String API_LOGIN_GOOGLE_URL = SERVER + "/login/google";
    public static final String API_SUBSCRIBE = SERVER + "/register";
    public static final String SIMPLE_API_LOGIN_FACEBOOK_URL = SERVER + "/register/facebook";
    public static final String SIMPLE_API_LOGIN_GOOGLE_URL = SERVER + "/register/google";
    public static final String API_CODEVALIDATION = SERVER + "/validation";
    public static final String API_RESET_PWD_V2 = SERVER + "/reset/request";
    public static final String API_SEND_RESET_PWD_V2 = SERVER + "/reset/send";
    public static final String API_VERIFY_AUTH_CRED = SERVER + "/reset/verify";

    public static final String API_SOLDE = SERVER + "/balance";
    /**
     * BuyCreditTask posts login and password here and, on HTTP 200, expects a JSON object whose
     * url field it opens.
     */
    public static final String API_BUY_CREDIT = SERVER + "/credit/url";
    public static final String DELETE_ACCOUNT_URL = SERVER + "/account/delete";
    public static final String ERASE_ACCOUNT_URL = SERVER + "/account/erase";
    public static final String API_GET_PHONE = SERVER + "/callerid";
    public static final String API_SET_PHONE = SERVER + "/callerid/set";
    public static final String API_SET_PHONE_CONFIRM = SERVER + "/callerid/confirm";
    public static final String API_CURRENCY = SERVER + "/currency";

    public static final String AIRTIME_URL = SERVER + "/airtime";
    public static final String DATABUNDLE_URL = SERVER + "/databundle";
    public static final String PROMOTION_URL = SERVER + "/promotions";
    public static final String API_PRICE = SERVER + "/price";
    public static final String API_DISPLAY_PRICES = SERVER + "/rates";
    public static final String API_ESIM = SERVER + "/esim";
    public static final String HISTORY_ESIM_URL = SERVER + "/history/esim";
    public static final String API_ELECTRICITY = SERVER + "/electricity";
    public static final String LOYALTY_URL = SERVER + "/loyalty";
    public static final String LOYALTY_LOGS_URL = SERVER + "/loyalty/logs";
    /**
     * Paths nest, as /history/calls and /history/calls/delete do, but each constant is its own
     * endpoint; nothing here joins them at run time.
     */
    public static final String API_CALLS_URL = SERVER + "/history/calls";
    public static final String HISTORY_AIRTME_URL = SERVER + "/history/airtime";
    public static final String API_DEL_CALL = SERVER + "/history/calls/delete";
    public static final String API_SMS_URL = SERVER + "/sms";
    public static final String API_SEND_SMS_URL = SERVER + "/sms/send";
    public static final String API_DEL_SMS = SERVER + "/sms/delete";
    public static final String DISCOVER_SERVICES_URL = SERVER + "/discover_services";

    public static final String INTENT_ACTION = "com.v2.africallshop.ACTION";

    // ========================================
    // Preferences
    // ========================================
    public static final String USER = "user_login";
    /**
     * Values are saved under these exact strings, so renaming one leaves values stored by earlier
     * runs unreadable under the new name.
     */
    public static final String PWD = "user_password";
    public static final String CALLER_ID = "caller_id";
    public static final String LOCK_PRICE_TASK = "lock_price_task";

    // ========================================
    // JSON keys (also preference keys where the value is stored)
    // ========================================
    public static final String JSON_STATUS = "status";
    /**
     * org.json matches keys exactly and case-sensitively, so each value must equal the field name
     * in the answer. With a typo, optString gives its default and getString throws.
     */
    public static final String JSON_ID = "id";
    public static final String JSON_MESSAGE = "message";
    public static final String JSON_EMAIL = "email";
    public static final String JSON_USERNAME = "username";
    public static final String JSON_PASSWORD = "password";
    public static final String JSON_BALANCE = "balance";
    public static final String JSON_BALANCE_RAW = "balance_raw";
    public static final String JSON_CURRENCY = "currency";
    /**
     * Sits among the JSON keys without the JSON_ prefix; its string differs from JSON_CURRENCY's,
     * so the two read different fields.
     */
    public static final String DEVISE = "devise";
    public static final String JSON_DISPLAYNAME = "displayname";
    public static final String JSON_ADDRESS = "address";
    public static final String JSON_DOMAINE = "domaine";
    public static final String JSON_CALLERID = "callerid";
    public static final String JSON_PROXY = "proxy";
    public static final String JSON_FIRSTNAME = "firstname";
    public static final String JSON_LASTNAME = "lastname";
    public static final String JSON_ZIPCODE = "zipcode";
    public static final String JSON_CITY = "city";
    public static final String JSON_COUNTRY = "country";

    // Airtime
    public static final String JSON_TOPUPS_LIST = "topups";
    /**
     * Only the string value reaches the server or storage, so a constant's name can change freely
     * but its value cannot.
     */
    public static final String JSON_TOPUPS_LIST_DESCR = "topups_descr";
    public static final String JSON_PHONE = "phone";
    public static final String JSON_ESTIMATE_DELIVERED = "estimate_delivered";
    public static final String JSON_CUR = "cur";
    public static final String JSON_FEES = "fees";
    public static final String JSON_REG_FEES_CUR = "reg_fees_cur";
    public static final String JSON_CTRY_AIR = "country_airtime";
    public static final String JSON_PER_COM = "per_com";
    public static final String JSON_EST_DEL_CUR = "est_del_cur";
    public static final String JSON_COM_VAL = "com_val";
    public static final String JSON_CARRIER = "carrier";
    public static final String JSON_PHON_NUM = "phone_number";
    public static final String JSON_CUR_2 = "cur_2";
    public static final String JSON_TOPUP_2 = "topup_2";
    public static final String JSON_REC = "receipt";
    public static final String JSON_PIN_CODE = "pin_code";

    // Data bundles
    public static final String JSON_TOPUPS_LIST_DATA = "topups_data";
    public static final String JSON_TOPUPS_LIST_DATA_RAW = "topups_data_raw";
    public static final String JSON_DATABUNDLE_PHONENUMBER = "databundle_phonenumber";
    public static final String JSON_DATABUNDLE_COUNTRY = "databundle_country";
    public static final String JSON_DATABUNDLE_PRODUCTID = "databundle_productid";
    public static final String JSON_DATABUNDLE_TAG = "databundle_tag";
    public static final String JSON_DATABUNDLE_OPERATOR = "databundle_operator";
    public static final String JSON_DATABUNDLE_PRODUCT_NAME = "databundle_product_name";
    public static final String JSON_DATABUNDLE_PRODUCTPRICE = "databundle_product_price";
    public static final String JSON_DATABUNDLE_PRODUCTVALIDITY = "databundle_product_validity";
    public static final String JSON_DATABUNDLE_PRODUCTDESCRIPTION = "databundle_product_description";

    // Promotions
    public static final String JSON_PROMOTION_LIST = "promotions";

    // Rates
    public static final String JSON_PRICE = "price";
    public static final String JSON_FILENAME = "filename";
    public static final String JSON_REMAIND_TIME = "remaining_time";
    public static final String JSON_PASS_ENABLED = "pass_enabled";
    public static final String JSON_PASS_PRICE = "pass_price";
    public static final String JSON_DISPLAY_COUNTRY_NAME = "country_name";
    public static final String JSON_DISPLAY_PRICE_LANDLINE = "landline";
    public static final String JSON_DISPLAY_PRICE_MOBILE = "mobile";
    public static final String JSON_DISPLAY_PRICE_PASS = "pass";
    public static final String JSON_DISPLAY_PRICE_SMS = "sms";
    public static final String JSON_AIRTIME_AVAILABLE = "airtime_available";

    // ========================================
    // Lists kept while the app runs
    // ========================================
    public static int NBR_TOPUPS_LIST = 0;
    /**
     * Mutable statics, not final: they last for the life of the process, start at 0 and empty on
     * each launch, and any class can reassign them.
     */
    public static int NBR_TOPUPS_LIST_DATA = 0;
    public static int NBR_PROMOTION_LIST = 0;
    /**
     * Initialised to empty lists rather than null, so size or add work on them before anything has
     * filled them.
     */
    public static List<String> INFO_DATABUNDLE_PRODUCTID_LIST = new ArrayList<>();
    public static List<String> INFO_PROMOTION_LIST = new ArrayList<>();
}
