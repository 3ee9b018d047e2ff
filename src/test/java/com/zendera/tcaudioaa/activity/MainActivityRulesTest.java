/*
 * Starts MainActivity under Robolectric through Phone and calls three of its methods directly
 * instead of through the UI. startMediaScan and startFavorScan report each null argument with its
 * own negative code and return 0 once started. addFavorTag inserts or updates one FavoriteDb row
 * per path. The PreferenceStore singleton is cleared by reflection in setup and after each test,
 * so no preference state carries between tests.
 */
package com.zendera.tcaudioaa.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendera.tcaudioaa.common.PreferenceStore;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {

    private MainActivity main;

    @Before
    public void start() throws Exception {
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        Phone.boot(null);
        main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class));
    }

    @After
    public void forgetPreferences() {
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
    }

    @Test
    public void scanStartsReturnTheirCodes() {
        ContentResolver resolver = main.getContentResolver();
        List<Integer> results = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
        // Each null argument has its own code: a null context gives -1, a null resolver -2 and a
        // null handler -3. startFavorScan takes only two, so a null context gives -1 and a null
        // handler -2.
        assertEquals(-1, main.startMediaScan(null, resolver, handler));
        assertEquals(-2, main.startMediaScan(main, null, handler));
        assertEquals(-3, main.startMediaScan(main, resolver, null));
        assertEquals(-1, main.startFavorScan(null, handler));
        assertEquals(-2, main.startFavorScan(main, null));
        assertEquals(0, main.startMediaScan(main, resolver, handler));
        assertEquals(0, main.startFavorScan(main, handler));
        // Both started scans post to the same handler. The test waits up to 5 seconds for messages
        // whose what values include 1, 2 and 4, in any order.
        assertTrue(Phone.waitFor(() -> results.containsAll(Arrays.asList(1, 2, 4)), 5000));
    }

    @Test
    public void addFavorTagUpdatesAKnownPathAndInsertsANewOne() {
        FavoriteDb db = new FavoriteDb(main);
        AudioFileDetailsVo a = new AudioFileDetailsVo("a.wav", "/music/a.wav", "/music", 1, "", "", null, 0,
                "00:01", "x", "y", "", 0);
        // 0 means success, and the row found by path carries tag 1.
        assertEquals(0, main.addFavorTag(a, 1L));
        assertEquals(1L, db.query("path", "/music/a.wav").get(0).getTagNo());
        // Tagging the same path again updates that row: there is still one row, now with tag 3.
        assertEquals(0, main.addFavorTag(a, 3L));
        assertEquals(1, db.getAll().size());
        assertEquals(3L, db.query("path", "/music/a.wav").get(0).getTagNo());

        // A null file name makes addFavorTag return -1 and leaves the database at one row.
        AudioFileDetailsVo nameless = new AudioFileDetailsVo(null, "/music/b.wav", "/music", 1, "", "", null, 0,
                "00:01", "x", "y", "", 0);
        assertEquals(-1, main.addFavorTag(nameless, 2L));
        assertEquals(1, db.getAll().size());
    }
}
