/*
 * The disk cache behind Volley's image loader: an image stored under its URL is found again by
 * that URL.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskLruImageCacheTest {
    @Test
    public void aStoredImageIsFoundByItsUrl() {
        DiskLruImageCache cache = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "images", 1 << 20, Bitmap.CompressFormat.PNG, 100);
        String url = "https://graph.primary.example/avatar/1.png";
        assertFalse(cache.containsKey(url));
        cache.putBitmap(url, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertTrue(cache.containsKey(url));
    }
}
