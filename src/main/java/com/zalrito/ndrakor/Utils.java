/*
 * Holds the app's server addresses and settings as static fields. Each address passes through
 * alamat once, when the class loads, so the ndrakor.server property must already be set by then.
 * Later changes to the property do not move the addresses.
 */
package com.zalrito.ndrakor;

public class Utils {

    // -Dndrakor.server=http://127.0.0.1:<port> points every address below at that server instead of its own host
    static String server = System.getProperty("ndrakor.server");

    /**
     * NAMAPAKET is replaced with the package name before use, as MainActivityTest does with
     * MainActivity.NAMA_PAKET; the page value is appended at the end.
     */
    public static String Url_get_update = alamat("http://media.example/json/update_2.php?ini=NAMAPAKET&page=");
    public static String Url_get_eps = alamat("http://drama.example/json/list_eps_22.php?ini=NAMAPAKET");
    public static String Url_get_request = alamat("http://media.example/json/request.php?ini=NAMAPAKET");
    public static String Url_server1 = alamat("http://video.example/json/server1.php?link=");
    public static String Url_server2 = alamat("http://video.example/json/server2.php?link=");
    public static String Url_server3 = alamat("http://video.example/json/server3.php?link=");
    public static String Url_server4 = alamat("http://video.example/json/server4.php?link=");

    public static String App_versi = "&versi=22";
    public static String App_paket = "com.zalrito.ndrakor";
    /**
     * Used as the extension of downloaded files, as in Winter_Harbor_Eps_8.mp4.
     */
    public static String tipe_video = ".mp4";

    public static String Ads_interstitial = "ca-app-pub-0000000000000000/0000000000";
    public static boolean Ads_test_device = true;
    public static int Ads_detik = 300;

    /**
     * Trims the title, then turns each run of characters other than ASCII letters and digits into
     * one underscore, so "Winter Harbor Eps 8" gives "Winter_Harbor_Eps_8".
     */
    public static String func_judul_video(String judul) {
        return judul.trim().replaceAll("[^A-Za-z0-9]+", "_");
    }

    static String alamat(String url) {
        return server == null ? url : url.replaceFirst("http://[^/]+", server);
    }
}
