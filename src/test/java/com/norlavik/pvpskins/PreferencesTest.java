/*
 * Exercises PreferencesManager's top-skins list and favourites, Parcel round trips of
 * FavoritesItems and SkinsInfoData, and MyConfig.format. setUp starts the test host first, which
 * drops the PreferencesManager instance, so each test gets its instance from getInstance afresh.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.norlavik.pvpskins.data.dto.FavoritesItems;
import com.norlavik.pvpskins.data.dto.SkinsInfoData;
import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.utils.MyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        preferences = PreferencesManager.getInstance();
    }

    @Test
    public void topListKeepsRankOrderPastTenAndAnswersLookups() {
        // Twelve ids, more than ten, in rank order and not sorted, so equality below needs the
        // list kept whole and in order.
        List<Integer> ids = Arrays.asList(50, 40, 30, 20, 10, 9, 8, 7, 6, 5, 4, 3);
        preferences.addTopSkins(new ArrayList<>(ids));
        assertEquals(ids, preferences.getTopSkins());
        assertEquals(12, preferences.getTopCountSkins());
        // Id 4 is the eleventh entry, index 10, and ifSkinInTop100 gives that as its second value;
        // an id not in the list gives false and 0.
        assertEquals(Integer.valueOf(10), preferences.ifSkinInTop100(4).second);
        assertTrue(preferences.ifSkinInTop100(4).first);
        assertFalse(preferences.ifSkinInTop100(99).first);
        assertEquals(Integer.valueOf(0), preferences.ifSkinInTop100(99).second);
        preferences.clearTopItems();
        assertEquals(0, preferences.getTopCountSkins());
    }

    @Test
    public void favouritesComeNewestFirstAndDislikeRemoves() throws Exception {
        preferences.setFavoritesLike(1);
        // The 5 ms sleeps give the three likes distinct times to the millisecond, which the
        // newest-first order relies on.
        Thread.sleep(5);
        preferences.setFavoritesLike(2);
        Thread.sleep(5);
        preferences.setFavoritesLike(3);
        // Disliking 2 removes it, leaving 3 then 1, newest first.
        preferences.setFavoritesDislike(2);
        assertFalse(preferences.checkFavoritesLike(2));
        assertTrue(preferences.checkFavoritesLike(3));
        ArrayList<FavoritesItems> all = preferences.getAllFavorites();
        assertEquals(2, all.size());
        assertEquals(3, all.get(0).getSkinId());
        assertEquals(1, all.get(1).getSkinId());
    }

    @Test
    public void itemsComeBackWholeThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new FavoritesItems(7, "20260101_120000_000").writeToParcel(parcel, 0);
        new SkinsInfoData("1", "2", "3", "4", "c", "a", "d", "h", "i").writeToParcel(parcel, 0);
        // Both objects went into one parcel in turn; rewinding to 0 reads them back in the order
        // they were written.
        parcel.setDataPosition(0);
        FavoritesItems item = FavoritesItems.CREATOR.createFromParcel(parcel);
        SkinsInfoData skin = SkinsInfoData.CREATOR.createFromParcel(parcel);
        assertEquals(7, item.getSkinId());
        assertEquals("20260101_120000_000", item.getDate());
        // The nine constructor arguments come back in field order: id, likes, downloads, views,
        // comment, author, date, hash, image.
        assertEquals(Arrays.asList("1", "2", "3", "4", "c", "a", "d", "h", "i"), Arrays.asList(skin.id, skin.likes,
                skin.downloads, skin.views, skin.comment, skin.author, skin.date, skin.hash, skin.image));
        parcel.recycle();
    }

    @Test
    public void formatTruncatesSmallCountsAndGivesLargeOnesSuffixes() {
        // 500.7 gives 500, cut rather than rounded; 12345 gives 12.3K and 1500000 gives 1.5M.
        assertEquals("500", MyConfig.format(500.7));
        assertEquals("12.3K", MyConfig.format(12345));
        assertEquals("1.5M", MyConfig.format(1500000));
    }
}
