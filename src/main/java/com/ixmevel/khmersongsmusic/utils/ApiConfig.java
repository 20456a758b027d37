/*
 * Process-wide settings shared as mutable public statics. Registration writes secretKey,
 * androidRefId and token, and later requests send them; tests overwrite baseUrl to point the app
 * at another server. Nothing synchronizes these fields, so a write must finish before any request
 * that reads it starts.
 */
package com.ixmevel.khmersongsmusic.utils;

/**
 * Server address, access code and the values that registration fills in. baseUrl is a setting:
 * the system property api.base.url, else the API server stand-in on this machine.
 */
public class ApiConfig {
    /**
     * baseUrl ends with a slash because request paths such as registration/getSecretKey.php are
     * appended to it directly.
     */
    public static String baseUrl = System.getProperty("api.base.url", "http://localhost:8080/");
    public static String secureAccessCode = "local-access-code";

    // Filled by SplashScreenActivity during registration.
    public static String secretKey = "";
    public static String androidRefId = "";
    public static String token = "";

    // show_by values of the three lists.
    public static String showBy = "new";
    public static String showByViewCount = "view_count";
    public static String showByRating = "rating";

    // Page types the three list fragments pass on.
    public static String primaryPage = "tab1";
    public static String secondaryPage = "tab2";
    public static String tertiaryPage = "tab3";
}
