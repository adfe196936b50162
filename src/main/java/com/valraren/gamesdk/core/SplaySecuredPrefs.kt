/*
 * SharedPreferences whose stored values are encrypted. It wraps one private preferences file;
 * keys stay readable, while every value is turned into text, encrypted with AES (CBC, a fresh
 * random IV in front of each value, Base64) and stored as a string. The key is the SHA-256 of the
 * app's package name and the device's ANDROID_ID, so it is the same on every run on this device
 * and the values are unreadable elsewhere. Typed getters decrypt and parse, and give the default
 * when a key is absent or its value cannot be decrypted. encrypt/decrypt are shared with Utils,
 * which seals the cached config file the same way.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import org.json.JSONArray
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SplaySecuredPrefs(context: Context?) : SharedPreferences {

    private val appContext: Context = context!!.applicationContext ?: context
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    private fun read(key: String?): String? {
        val stored = prefs.getString(key, null) ?: return null
        return try {
            decrypt(appContext, stored)
        } catch (e: Exception) {
            null
        }
    }

    override fun getAll(): MutableMap<String, *> {
        val all = HashMap<String, String?>()
        for (key in prefs.all.keys) all[key] = read(key)
        return all
    }

    override fun getString(key: String?, defValue: String?): String? = read(key) ?: defValue

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        val array = JSONArray(read(key) ?: return defValues)
        return (0 until array.length()).mapTo(HashSet()) { array.getString(it) }
    }

    override fun getInt(key: String?, defValue: Int): Int = read(key)?.toIntOrNull() ?: defValue

    override fun getLong(key: String?, defValue: Long): Long = read(key)?.toLongOrNull() ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float = read(key)?.toFloatOrNull() ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = read(key)?.toBooleanStrictOrNull() ?: defValue

    override fun contains(key: String?): Boolean = prefs.contains(key)

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Puts go to the wrapped editor as encrypted strings; a null string or set removes the key,
     * as in plain SharedPreferences.
     */
    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {

        private fun put(key: String?, value: String?): SharedPreferences.Editor {
            if (value == null) editor.remove(key) else editor.putString(key, encrypt(appContext, value))
            return this
        }

        override fun putString(key: String?, value: String?) = put(key, value)

        override fun putStringSet(key: String?, values: MutableSet<String>?) =
            put(key, values?.let { JSONArray(it).toString() })

        override fun putInt(key: String?, value: Int) = put(key, value.toString())

        override fun putLong(key: String?, value: Long) = put(key, value.toString())

        override fun putFloat(key: String?, value: Float) = put(key, value.toString())

        override fun putBoolean(key: String?, value: Boolean) = put(key, value.toString())

        override fun remove(key: String?): SharedPreferences.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        override fun commit(): Boolean = editor.commit()

        override fun apply() = editor.apply()
    }

    companion object {
        private const val PREF_FILE = "com.valraren.gamesdk.secured"
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val IV_SIZE = 16

        private fun key(context: Context): SecretKeySpec {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val digest = MessageDigest.getInstance("SHA-256").digest((context.packageName + androidId).toByteArray())
            return SecretKeySpec(digest, "AES")
        }

        /** Base64 of a random IV followed by the AES ciphertext of the UTF-8 text. */
        internal fun encrypt(context: Context, plain: String): String {
            val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key(context), IvParameterSpec(iv))
            return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
        }

        /** The reverse of encrypt; throws when the text was not sealed with this device's key. */
        internal fun decrypt(context: Context, sealed: String): String {
            val bytes = Base64.decode(sealed, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key(context), IvParameterSpec(bytes, 0, IV_SIZE))
            return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
        }
    }
}
