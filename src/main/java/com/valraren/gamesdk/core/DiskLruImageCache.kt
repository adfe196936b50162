/*
 * Backs Volley's ImageLoader with a disk cache. The init block opens a DiskLruCache in a folder
 * under the app cache directory. putBitmap compresses a bitmap into the single value slot of an
 * entry, and getBitmap decodes it back. Both lowercase the key and strip every character outside
 * a-z, 0-9, underscore and hyphen, so they agree on entry names. Every member goes through
 * mDiskCache, which only the init block sets.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory

import com.android.volley.toolbox.ImageLoader.ImageCache
import com.jakewharton.disklrucache.DiskLruCache

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Create a DiskLruImageCache instance
 *
 * @param context      used to get access to the disk cache
 * @param uniqueName   the cache folder name
 * @param diskCacheSize amount of space on disk to use for caching
 * @param compressFormat JPEG,PNG, or WEBP
 * @param quality      0-100.
 */
class DiskLruImageCache(
    context: Context?,
    uniqueName: String,
    diskCacheSize: Int,
    compressFormat: CompressFormat,
    quality: Int
) : ImageCache {
    /**
     * Stays null if DiskLruCache.open throws in init. Every member dereferences it with !!.
     */
    private var mDiskCache: DiskLruCache? = null
    /**
     * These defaults (JPEG, quality 70) remain only when init fails before assigning the
     * constructor's format and quality.
     */
    private var mCompressFormat: CompressFormat = CompressFormat.JPEG
    private var mCompressQuality = 70

    /**
     * Writes to value index 0, the only slot since VALUE_COUNT is 1. It returns compress's result
     * so putBitmap can choose commit or abort. The stream is closed in finally even when compress
     * throws.
     */
    private fun writeBitmapToFile(bitmap: Bitmap, editor: DiskLruCache.Editor): Boolean {
        var os: OutputStream? = null
        return try {
            os = BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE)
            bitmap.compress(mCompressFormat, mCompressQuality, os)
        } finally {
            os?.close()
        }
    }

    /**
     * 从磁盘获取图片
     *
     * @param key
     * @return
     */
    override fun getBitmap(key: String): Bitmap? {
        var bitmap: Bitmap? = null
        var inputStream: InputStream? = null
        var snapshot: DiskLruCache.Snapshot? = null
        try {
            snapshot = mDiskCache!![key.lowercase(Locale.getDefault()).replace(STRING_KEY_PATTERN.toRegex(), "")]
            //获得指定文件对应的缓存快照
            if (snapshot != null) {
                inputStream = snapshot.getInputStream(0)
                if (inputStream != null) {
                    val buffIn = BufferedInputStream(inputStream, IO_BUFFER_SIZE)
                    // Decoding finishes here, before the finally block closes the snapshot that
                    // supplied the stream.
                    bitmap = BitmapFactory.decodeStream(buffIn)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            // Treated as a cache miss.
        } finally {
            snapshot?.close()
        }
        return bitmap
    }

    /**
     * Check if image exists in cache.
     *
     * @param key
     * @return true if present, false otherwise
     */
    fun containsKey(key: String): Boolean {
        var contained = false
        var snapshot: DiskLruCache.Snapshot? = null
        try {
            // The key is normalised as in getBitmap and putBitmap, so it finds their entries.
            snapshot = mDiskCache!![key.lowercase(Locale.getDefault()).replace(STRING_KEY_PATTERN.toRegex(), "")]
            contained = snapshot != null
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            snapshot?.close()
        }
        return contained
    }

    override fun putBitmap(key: String, data: Bitmap) {
        var editor: DiskLruCache.Editor? = null
        try {
            editor =
                mDiskCache!!.edit(key.lowercase(Locale.getDefault()).replace(STRING_KEY_PATTERN.toRegex(), ""))
            //为指定的URL生成缓存文件
            if (editor == null) {
                return
            }
            // A successful compress flushes the cache and then commits the entry. A false result
            // aborts the edit instead.
            if (writeBitmapToFile(data, editor)) {
                mDiskCache!!.flush()
                //写入文件系统
                editor.commit()
                //将文件保存，保存成功
            } else {
                editor.abort()
            }
            //保存失败
        } catch (e: IOException) {
            // Any IOException aborts the pending edit. An IOException from abort itself is
            // ignored, so putBitmap never passes an IOException on.
            try {
                editor?.abort()
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Clear the disk cache.
     */
    @Throws(Throwable::class)
    fun clearCache() {
        try {
            mDiskCache!!.delete()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Directory of the open cache. The !! throws when the cache failed to open.
     */
    val cacheFolder: File?
        get() = mDiskCache!!.directory

    /**
     * IO_BUFFER_SIZE is 8 * 1024 = 8192 bytes for both the read and write buffers.
     * STRING_KEY_PATTERN matches runs of up to 120 disallowed characters, and replace removes
     * every such run.
     */
    companion object {
        /**
         * App version passed to the disk cache.
         */
        private const val APP_VERSION = 1

        /**
         * Number of values per cache entry.
         */
        private const val VALUE_COUNT = 1

        /**
         * Buffer size in bytes for reading and writing cache files
         */
        private const val IO_BUFFER_SIZE = 8 * 1024

        /**
         * String Key Pattern
         */
        const val STRING_KEY_PATTERN = "[^a-z0-9_-]{1,120}"
    }

    /**
     * Runs after the property initializers above, so a successful open overwrites the defaults. If
     * open throws, format and quality stay JPEG and 70, because they are assigned after it.
     */
    init {
        try {
            val cacheDir = getDiskCacheDir(context, uniqueName)
            mDiskCache =
                DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize.toLong())
            mCompressFormat = compressFormat
            mCompressQuality = quality
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * context must be non-null, or the !! throws outside the IOException catch. The folder is
     * uniqueName directly under the app cache directory, e.g. cacheDir/images for "images".
     */
    private fun getDiskCacheDir(context: Context?, uniqueName: String): File {
        val cachePath = context!!.cacheDir.path
        return File(cachePath + File.separator + uniqueName)
    }
}
