/*
 * Holds the request timeout and the server endpoint URLs. Each URL is built by appending a path to
 * a base URL, which is taken from the entrytunes.base_url system property or falls back to a
 * default.
 */
package com.ixlebex.entrytunes.utilities.config;

public class ApiConfig {

    /**
     * Evaluates to 30000.
     */
    public static int TIMEOUT = 30*1000;
    /**
     * The system property is read once, when the class loads.
     */
    public static String BASE_URL = System.getProperty("entrytunes.base_url", "http://203.0.113.10/api/");

    /**
     * Each endpoint string is built when the class loads, so assigning BASE_URL later does not
     * change this field or the ones below it.
     */
    public static String URL_LOGIN = BASE_URL + "key/request";

    public static String URL_FORGET_PASSWORD = BASE_URL + "user/forgot_password";

    public static String URL_REGISTER = BASE_URL + "user/register";

    public static String URL_VERIFICATION_PHONE_NUMBER = BASE_URL + "user/sent_activate_code";

    public static String URL_ACTIVATE_USER = BASE_URL + "user/activation_user";

    public static String URL_CHANGE_PASSWORD = BASE_URL + "user/reset_password";

    public static String URL_CHANGE_PHONE_NUMBER = BASE_URL + "user/change_phone_number";

    public static String URL_GET_BANNER = BASE_URL + "showcase/list_banner";

    public static String URL_GET_LIST_FEATURED = BASE_URL + "featured/list_featured";

    public static String URL_GET_ALBUM_BY_ID = BASE_URL + "media/get_media_by_card_id";

    public static String URL_GET_LIST_NEWS = BASE_URL + "news/list_news";

    public static String URL_GET_LIST_NEWS_FEATURED = BASE_URL + "news/list_featured_news";

    public static String URL_REDEEM_VOUCHER = BASE_URL + "voucher/redeem_voucher";

    public static String URL_CLOUD_COLLECTION = BASE_URL + "collection/list_collection";

}
