package com.Cyrinix.Musics.Songs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheDebugTest extends AudioCacheTest {
    @Override
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        try { super.cancelStopsRunningAndQueuedDownloads(); } finally {
        AudioCacheService c = ReflectionHelpers.getField(this, "cache");
        String[] urls = ReflectionHelpers.getField(this, "urls");
        for (int i = 0; i < 2; i++) {
            String p = c.getCachePath(urls[i]);
            System.out.println(i + " " + c.getItem(urls[i]).state + " " + new File(p).exists() + " part=" + new File(p + ".part").exists() + " " + new File(p + ".part").length());
        }
        System.out.println(" events=" + ReflectionHelpers.getField(this, "events"));
        }
    }
}
