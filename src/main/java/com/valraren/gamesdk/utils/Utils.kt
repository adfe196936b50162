/*
 * Small device and app helpers shared by the SDK: connectivity, a stable device id, carrier and
 * version texts for request forms ("" rather than null, since a form refuses null values), the
 * default agency id from the manifest, analytics labels, the welcome toast, the OTP SMS composer,
 * dp conversion, and the encrypted cache file for the configuration (sealed as SplaySecuredPrefs
 * seals its values).
 */
package com.valraren.gamesdk.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import com.valraren.gamesdk.core.SplaySecuredPrefs
import com.valraren.splay.R
import java.io.File
import java.util.Locale
import java.util.UUID

object Utils {
    private const val TAG = "Utils"
    /** Manifest meta-data holding the agency id used when no install referrer named one. */
    private const val META_AGENCY_ID = "agency_id"
    private const val SMS_NUMBER = "8030"

    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * A random id made on first use and kept under SharedPrefHelper.DEVICE_ID, so it stays the
     * same for this install and SplayGameSDK.getDeviceID reads the same value.
     */
    @Synchronized
    fun getDeviceId(context: Context?): String {
        if (context == null) return ""
        var id = SharedPrefHelper.readString(context, SharedPrefHelper.DEVICE_ID, "")
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            SharedPrefHelper.writeString(context, SharedPrefHelper.DEVICE_ID, id)
        }
        return id
    }

    private fun telephony(context: Context?): TelephonyManager? =
        context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** The SIM provider's name. */
    fun getCarrier(context: Context?): String = telephony(context)?.simOperatorName ?: ""

    /** The name of the network the device is registered on. */
    fun getOperatorName(context: Context?): String = telephony(context)?.networkOperatorName ?: ""

    fun getAppVersionName(context: Context?): String {
        return try {
            context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /** The agency_id manifest meta-data as text, or "" when the manifest has none. */
    fun getAgencyId(context: Context?): String? {
        return try {
            val info = context?.packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            info?.metaData?.get(META_AGENCY_ID)?.toString() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * Turns a message into an analytics label: lower case, each run of characters other than
     * letters and digits becomes one "_", no "_" at the ends, at most 100 characters; null gives
     * "". For example "Connection refused: connect" gives "connection_refused_connect".
     */
    fun standardizeLog(message: String?): String {
        val label = (message ?: "").lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_')
        return label.take(100)
    }

    fun showWelcomeMessage(context: Context?, userName: String?) {
        if (context == null) return
        Toast.makeText(context, context.getString(R.string.welcome_message, userName ?: ""), Toast.LENGTH_SHORT).show()
    }

    /** Opens the SMS composer to 8030 with the OTP request "MID OTP <user>" filled in. */
    fun sendSMS(activity: Activity, userName: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$SMS_NUMBER"))
        intent.putExtra("sms_body", "MID OTP " + (userName ?: ""))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No SMS app: " + e.message)
        }
    }

    /** Writes the value encrypted into the app's files dir under fileName, replacing the old one. */
    fun encrypt(value: String, fileName: String, context: Context?) {
        if (context == null) return
        try {
            File(context.filesDir, fileName).writeText(SplaySecuredPrefs.encrypt(context, value))
        } catch (e: Exception) {
            Log.e(TAG, "Cannot save $fileName: " + e.message)
        }
    }

    /** The text encrypt saved under fileName, or "" when there is none or it cannot be read. */
    fun decrypt(fileName: String, context: Context?): String {
        if (context == null) return ""
        return try {
            val file = File(context.filesDir, fileName)
            if (file.exists()) SplaySecuredPrefs.decrypt(context, file.readText()) else ""
        } catch (e: Exception) {
            Log.e(TAG, "Cannot read $fileName: " + e.message)
            ""
        }
    }

    fun convertDPToPixels(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }
}
