/*
 * Holds app-wide constants (preference keys, refresh intervals, the skin count limit, server
 * addresses, ad unit identifiers and test device IDs) plus helpers that shorten large counts for
 * display and build ad requests. Every member is static, so callers read values without an
 * instance.
 */
package com.norlavik.pvpskins.utils;

import com.google.android.gms.ads.AdRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MyConfig {
    public static final String NOTIFICATION_SKINS = "notification_skins";
    public static final String SHOW_AGE_DIALOG = "age_dialog";
    public static final String CURRENT_AGE = "current_age";
    public static final String RATE_US = "rate_us";

    /**
     * This is 12 hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000, and the product fits in
     * int before widening to long. TIME_OF_UPDATE_HOURS gives the same span in hours.
     */
    final public static long TIME_OF_UPDATE = 1000 * 60 * 60 * 12;
    /**
     * This is 24 hours in milliseconds, 86,400,000.
     */
    final public static long TIME_OF_UPDATE_BACKGROUND = 1000 * 60 * 60 * 24;
    public static final long TIME_OF_UPDATE_HOURS = 12;
    final public static int MAX_SKINS = 11277;
    final public static String ServerIp = "https://www.skins-server.example/";
    public static final String URL_SKINS_PREVIEW = "https://www.skins-server.example/pvp2021/Preview/b";
    final public static String API_PATH = "/project/skinsapi.php";
    public static final String DATABASE = "Pvp2021";
    public static final String YANDEX_OPENAD = "YANDEX_OPENAD_UNIT_ID";
    public static final String YANDEX_NATIVE = "YANDEX_NATIVE_UNIT_ID";
    public static final String YANDEX_BANNER = "YANDEX_BANNER_UNIT_ID";
    public static final String YANDEX_INTERSTITIAL = "YANDEX_INTERSTITIAL_UNIT_ID";
    public static final String YANDEX_REWARDED = "YANDEX_REWARDED_UNIT_ID";
    public static final String ADVIEW_ADS_ID = "ADMOB_ADVIEW_UNIT_ID";
    public static final String AD_UNIT_ID = "ADMOB_AD_UNIT_ID";
    public static final String INTERSTITIAL_ADS_1 = "ADMOB_INTERSTITIAL_UNIT_ID_1";
    public static final String INTERSTITIAL_ADS_2 = "ADMOB_INTERSTITIAL_UNIT_ID_2";
    public static final String NATIVE_ADS_1 = "ADMOB_NATIVE_UNIT_ID_1";
    public static final String NATIVE_ADS_2 = "ADMOB_NATIVE_UNIT_ID_2";
    public static final String REWARDED_AD = "ADMOB_REWARDED_UNIT_ID";
    private static final String SAMSUNG_S10E = "C8E5B403830D78643E3BADA1E28D5DD3";
    private static final String GOOGLE_PIXEL_3 = "3B37EA2114F079622B37AD1CE17A943E";
    private static final String NEXUS_4 = "AA360DA04EA7B16A8C962EEC9B4DB5CA";
    private static final String HONOR_5A = "759B53076DC0544DEB7A80A185AD7A52";
    private static final String CUSTOM_TABLET_6_0 = "7A2E97422A8AE799E25A37053640FDA7";
    private static final String SONY_Z5 = "34E58D91305F4C6CECB5273F00AC1E08";
    final public static long ANIM_ZOOM_TIME = 250;

    /**
     * Values up to 999 are truncated to an integer string, so 12.7 gives 12. Larger values are
     * divided by 1000 raised to floor(log10(value)/3). For example, 1500 gives a log10 of about
     * 3.18, which is group 1, so the value becomes 1.5 with one decimal from the #.# pattern, then
     * K is added to give 1.5K; 2,000,000 gives 2M.
     */
    public static String format(double value) {
        if (value <= 999) {
            return String.valueOf((int) value);
        }
        final String[] units = new String[]{"", "K", "M", "B", "T", "P", "E"};
        int digitGroups = (int) (Math.log10(value) / Math.log10(1000));
        return String.format("%s%s", new DecimalFormat("#.#").format(value / Math.pow(1000, digitGroups)), units[digitGroups]);
    }

    /**
     * Builds a new list on each call, holding three of the device IDs declared above.
     */
    public static List<String> getTestDevices() {
        List<String> testDevices = new ArrayList<String>();
        testDevices.add(SAMSUNG_S10E);
        testDevices.add(GOOGLE_PIXEL_3);
        testDevices.add(NEXUS_4);
        return testDevices;
    }

    /**
     * Returns a default AdRequest built with no extra settings.
     */
    public static AdRequest getAds() {
        return new AdRequest.Builder().build();
    }
}
