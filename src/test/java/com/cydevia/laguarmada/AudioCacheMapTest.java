/*
 * Checks AudioCacheMap's rules. The first test drives the map through an AudioCacheService made by
 * AppHost: past capacity, the oldest item not marked keep is dropped, its file is deleted and a
 * DELETED broadcast is sent. The other tests use bare maps: merge adds only missing keys, the
 * state listener hears the map's own setState calls, unknown keys read as NONE, each generated
 * file name is new, and a dropped file that cannot be deleted is reported to the delete callback.
 */
package com.cydevia.laguarmada;

import static com.cydevia.laguarmada.CacheItem.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's capacity through AudioCacheService, and its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastCapacityTheOldestItemNotKeptIsDropped() throws Exception {
        AudioCacheService cache = new AppHost().service(AudioCacheService.class);
        // Registered before the eviction, so the DELETED broadcast is caught once the main looper
        // idles.
        List<String> heard = CacheDownloadTest.listen("AudioCache.broadcast.DELETED");
        cache.setItemKeep("kept", true);
        File file = CacheScreenTest.cached(cache.cacheMap, "old");
        cache.setItemKeep("old", false);
        // "kept" and "old" already fill two slots, so counting from 2 brings the map to exactly
        // its capacity.
        for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) {
            cache.setItemState("k" + i, NONE);
        }
        assertTrue(cache.containsItem("old"));
        // This key pushes the map past capacity; "old" goes because it is not kept, while the
        // earlier "kept" stays.
        cache.setItemState("new", QUEUED);
        assertFalse(cache.containsItem("old"));
        assertTrue(cache.containsItem("kept"));
        assertFalse(file.exists());
        // The broadcast is delivered on the main looper, so it is run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[AudioCache.DELETED]", heard.toString());
    }

    @Test
    public void mergeAddsOnlyMissingItemsAndStateChangesAreTold() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        List<String> told = new ArrayList<>();
        map.stateListener = (key, state) -> told.add(key + " " + state);
        map.setState("a", PAUSED);
        other.setState("a", ERROR);
        other.setState("b", QUEUED);
        // "a" is already in map, so it keeps PAUSED rather than taking other's ERROR; only "b" is
        // added.
        map.merge(other);
        assertEquals(PAUSED, map.getItemState("a"));
        assertEquals(QUEUED, map.getItemState("b"));
        // The listener heard only map's own setState; the merge did not report "b".
        assertEquals("[a PAUSED]", told.toString());
        assertFalse(map.contains("c"));
        assertEquals(NONE, map.getItemState("c"));
        String name = map.generateFileName("http://h/a.mp3?x=1");
        assertTrue(name.endsWith(".mp3"));
        // The same URI gives a different name on each call, while the ".mp3" extension is kept.
        assertNotEquals(name, map.generateFileName("http://h/a.mp3?x=1"));
    }

    @Test
    public void aDroppedFileThatCannotBeDeletedIsTold() throws Exception {
        List<String> told = new ArrayList<>();
        // With capacity 1, adding a second key drops "a", and the callback gets the key and
        // whether the delete worked.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> told.add(key + " " + deleted));
        File file = CacheScreenTest.cached(map, "a");
        map.setCached("a", false);
        // The file is replaced by a folder that holds a child, so deleting that path fails and the
        // callback gets deleted = false.
        file.delete();
        new File(file, "x").mkdirs();
        map.setState("b", QUEUED);
        assertEquals("[a false]", told.toString());
        assertFalse(map.contains("a"));
    }
}
