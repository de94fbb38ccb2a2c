/*
 * Wraps five SharedPreferences stores behind a singleton created lazily. The app's main
 * preferences hold settings and update times, and separate files hold favorites, server likes, the
 * top list and the API key. Top-list entries are stored as index-to-skin-id pairs, so list order
 * is rebuilt by sorting the keys numerically. Favorites map a skin id to its like timestamp and
 * come back newest first. The constructor reads MyApp's context and preferences, so getInstance
 * needs those available.
 */
package com.norlavik.pvpskins.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.norlavik.pvpskins.MyApp;
import com.norlavik.pvpskins.data.dto.FavoritesItems;
import com.norlavik.pvpskins.utils.MyConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PreferencesManager {

    public static final String TIME_UPDATE_SKINS_BACK = "time_update_skins_background";
    public static final String TIME_UPDATE_SKINS_TOP = "time_update_skins_top";
    private static final String CURRENT_POSITION = "current_position";
    public static final String NIGHT_MODE = "night_mode";

    private static final String KEY_PREF_FAVORITES = "favorites_skins_new";
    private static final String KEY_PREF_LIKES = "likes_skins_new";
    private static final String KEY_PREF_TOP = "top_skins";
    private static final String KEY_PREF_APIKEY = "api_key_access";
    private static final String MAX_SKINS = "max_skins";


    private SharedPreferences mSharedPreferences;
    private SharedPreferences mFavoritesPreferences;
    private SharedPreferences mLikesPreferences;
    private SharedPreferences mTopPreferences;
    private SharedPreferences mApiPreferences;

    private static PreferencesManager INSTANCE = null;

    private PreferencesManager() {
        mSharedPreferences = MyApp.getSharedPreferences();
        this.mFavoritesPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_FAVORITES, Context.MODE_PRIVATE);
        this.mLikesPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_LIKES, Context.MODE_PRIVATE);
        this.mTopPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_TOP, Context.MODE_PRIVATE);
        this.mApiPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_APIKEY, Context.MODE_PRIVATE);

    }

    /**
     * Builds the instance on the first call, not at class load; later calls return that same
     * object.
     */
    public static PreferencesManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new PreferencesManager();

        return INSTANCE;
    }


    public int getCurrentPosition() {
        return mSharedPreferences.getInt(CURRENT_POSITION, 0);
    }


    public void setCurrentPosition(int position) {

        // apply() updates the in-memory value at once and writes to disk in the background, as
        // every setter here does.
        mSharedPreferences.edit().putInt(CURRENT_POSITION, position).apply();

    }

    public int getCurrentNightMode() {
        // Defaults to 1 when no mode has been saved.
        return mSharedPreferences.getInt(NIGHT_MODE, 1);
    }


    public void setCurrentNightMode(int mode) {

        mSharedPreferences.edit().putInt(NIGHT_MODE, mode).apply();

    }

    public void setMaxSkins(int maxSkins) {

        mSharedPreferences.edit().putInt(MAX_SKINS, maxSkins).apply();

    }

    public int getMaxSkins() {
        // Falls back to MyConfig.MAX_SKINS when no value has been stored.
        return mSharedPreferences.getInt(MAX_SKINS, MyConfig.MAX_SKINS);
    }

    public long getTimeUpdateTop() {
        // Returns 0 when no update time has been stored; getTimeUpdateBackground behaves the same
        // way.
        return mSharedPreferences.getLong(TIME_UPDATE_SKINS_TOP, 0);
    }


    public void setTimeUpdateTop(long timeUpdate) {

        mSharedPreferences.edit().putLong(TIME_UPDATE_SKINS_TOP, timeUpdate).apply();

    }

    public long getTimeUpdateBackground() {
        return mSharedPreferences.getLong(TIME_UPDATE_SKINS_BACK, 0);
    }


    public void setTimeUpdateBackground(long timeUpdate) {

        mSharedPreferences.edit().putLong(TIME_UPDATE_SKINS_BACK, timeUpdate).apply();

    }

    /**
     * Looks for a stored value equal to pos, treating pos as a skin id, and returns true with that
     * entry's list index parsed from its key. It returns (false, 0) when nothing matches. Example:
     * after addTopSkins([42, 7]), ifSkinInTop100(7) gives (true, 1). The int cast expects every
     * stored value to be an Integer, as addTopSkins writes them. If an id appears at several
     * indices, the map's iteration order decides which index is returned.
     */
    public Pair<Boolean, Integer> ifSkinInTop100(int pos) {
        Pair<Boolean, Integer> pairValue = new Pair<>(false, 0);
        Map<String, ?> keys = mTopPreferences.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if ((int) entry.getValue() == pos) {
                return new Pair<>(true, Integer.valueOf(entry.getKey()));
            }
        }
        return pairValue;
    }

    /**
     * Writes keys "0", "1" and so on, one per position, with the skin id as value. It does not
     * clear first, so writing a shorter list over a longer one keeps the old higher-index entries;
     * clearTopItems removes them.
     */
    public void addTopSkins(ArrayList<Integer> mSkins) {
        SharedPreferences.Editor editor = mTopPreferences.edit();
        int i = 0;
        for (int skinId :
                mSkins) {
            editor.putInt(String.valueOf(i), skinId);
            i++;
        }
        editor.apply();

    }

    public void clearTopItems() {
        SharedPreferences.Editor editor = mTopPreferences.edit();
        editor.clear();
        editor.apply();

    }

    public int getTopCountSkins() {
        return mTopPreferences.getAll().size();
    }

    /**
     * TreeMap orders string keys lexically, so "10" sorts before "2". The keys are therefore
     * re-sorted by numeric value to restore list order. Example: "0", "1", "10", "2" becomes 0, 1,
     * 2, 10. A non-numeric key makes parseInt throw.
     */
    public ArrayList<Integer> getTopSkins() {
        ArrayList<Integer> topSkins = new ArrayList<>();
        Map<String, Integer> topMap = new TreeMap<>((Map<? extends String, ? extends Integer>) mTopPreferences.getAll());

        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(topMap.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                Integer intKey1 = Integer.parseInt(key1);
                Integer intKey2 = Integer.parseInt(key2);
                return intKey1.compareTo(intKey2);
            }
        });

        for (String key : keys) {
            topSkins.add(topMap.get(key));
        }

        return topSkins;

    }

    //Проверить лайк для отправки на сервер
    public boolean checkLikesForServer(int id) {
        return mLikesPreferences.contains(String.valueOf(id));
    }

    /**
     * Stores true under the id, but only the key's presence matters, since checkLikesForServer
     * ignores the value.
     */
    public void setLikesForServer(int id) {

        mLikesPreferences.edit().putBoolean(String.valueOf(id), true).apply();

    }

    //Удалить лайк для отправки на сервер
    public void cancelLikesForServer(int id) {

        mLikesPreferences.edit().remove(String.valueOf(id)).apply();

    }

    //Добавить товар в лайки для отображения лайкнутых скинов
    public void setFavoritesLike(int id) {
        // The fixed-width pattern puts the year first and is parsed back with the same pattern in
        // getAllFavorites. Locale.US keeps the digits ASCII on any device locale. Liking the same
        // id again overwrites its date.
        String likeDateString = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
                .format(new Date());
        mFavoritesPreferences.edit().putString(String.valueOf(id), likeDateString).apply();

    }


    //Удалить лайк товара для отображения лайкнутых скинов
    public void setFavoritesDislike(int id) {

        mFavoritesPreferences.edit().remove(String.valueOf(id)).apply();

    }

    //Проверить лайки для отображения лайкнутых скинов
    public boolean checkFavoritesLike(int id) {

        return mFavoritesPreferences.contains(String.valueOf(id));

    }

    //Получить все лайки для отображения лайкнутых скинов
    public ArrayList<FavoritesItems> getAllFavorites() {
        ArrayList<FavoritesItems> all = new ArrayList<>();

        // Expects every key to be an integer string and every value a String, as setFavoritesLike
        // writes them; anything else makes parseInt or the cast throw.
        Set<? extends Map.Entry<String, ?>> set = mFavoritesPreferences.getAll().entrySet();
        for (Map.Entry<String, ?> entry : set) {
            all.add(new FavoritesItems(Integer.parseInt(entry.getKey()), (String) entry.getValue()));
        }

        Collections.sort(all,
                new Comparator<FavoritesItems>() {
                    DateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

                    @Override
                    public int compare(FavoritesItems o1, FavoritesItems o2) {
                        try {
                            // Compares o2 against o1 so the newest like sorts first. Both dates
                            // are parsed on every comparison, and an unparseable date aborts the
                            // whole sort with IllegalArgumentException.
                            return f.parse(o2.getDate()).compareTo(f.parse(o1.getDate()));
                        } catch (ParseException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
        return all;
    }

    public void setApiKey(String api_key) {
        // Stored under the fixed key "api_key" in its own preferences file.
        mApiPreferences.edit().putString("api_key", api_key).apply();
    }

    public String getApiKey() {
        // Returns the four-character string "null" rather than a null reference when no key is
        // stored, so callers must compare against that text.
        return mApiPreferences.getString("api_key", "null");
    }


}
