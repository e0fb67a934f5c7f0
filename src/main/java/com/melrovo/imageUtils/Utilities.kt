/*
 * Groups app-wide helpers for email checks, click throttling, media-store path lookups, date
 * formatting, version code, toasts, keyboard, connectivity and temporary view disabling. The two
 * throttles share one timestamp and showToast keeps its last toast, so both carry state across
 * calls.
 */
package com.melrovo.imageUtils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utilities {
    /**
     * Shared by multiClick and multiClickNew, so a call to either one shifts the window for the
     * other.
     */
    private var mLastClickTime: Double = 0.0
    private var msg: Toast? = null

    fun isValidEmail(email: String?): Boolean {
        return if (TextUtils.isEmpty(email)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    /**
     * True only when 500 ms have passed since the previous check; the stamp moves even on rejected
     * calls, so calls at uptime 1000, 1300 and 1700 give true, false, false.
     */
    fun multiClick(): Boolean {
        val now = SystemClock.uptimeMillis().toDouble()
        val elapsedTime = now - mLastClickTime
        mLastClickTime = now
        return elapsedTime >= 500
    }

    /**
     * Same check with a 900 ms window.
     */
    fun multiClickNew(): Boolean {
        val now = SystemClock.uptimeMillis().toDouble()
        val elapsedTime = now - mLastClickTime
        mLastClickTime = now
        return elapsedTime >= 900
    }

    /**
     * Reads the path column of the last external image row; a null cursor gives null and any
     * exception gives an empty string.
     */
    fun getOriginalImagePath(fragmentActivity: Activity): String? {
        return try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = fragmentActivity.contentResolver
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
            val column_index = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) ?: 0
            cursor?.moveToLast()
            try { cursor?.getString(column_index) } finally { cursor?.close() }
        } catch (e: Exception) {
            ""
        }
    }


    /**
     * Parses yyyy-MM-dd in the default locale and re-formats with requireFormat under the "hi"
     * locale; null input gives null, unparseable input an empty string.
     */
    fun formatDate(dateStr: String?, requireFormat: String?): String? {
        var outPutFormattedDate: String? = null
        if (dateStr == null) return null
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdf2 = SimpleDateFormat(requireFormat, Locale("hi"))
        try {
            outPutFormattedDate = sdf2.format(sdf.parse(dateStr))
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }
        return outPutFormattedDate
    }


    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context): Long {
        return try {
            val pinfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // On API 28 and above reads the long version code, otherwise widens the older int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pinfo.longVersionCode else pinfo.versionCode.toLong()
        } catch (e: ParseException) {
            e.printStackTrace()
            0
        }
    }

    /**
     * A null uri throws inside the try and ends as an empty string; a null cursor falls back to
     * uri.path, otherwise the first row's path column is returned.
     */
    fun getPathFromURI(context: Context, uri: Uri?): String? {
        return try {
            if (uri == null) {
                throw NullPointerException("uri getting null")
            } else {
                val proj = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = context.contentResolver.query(uri, proj, null, null, null)
                if (cursor != null) {
                    val column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    cursor.moveToFirst()
                    val result = try { cursor.getString(column_index) } finally { cursor.close() }
                    result
                } else {
                    uri.path
                }
            }
        } catch (ex: Exception) {
            ""
        }
    }

    fun showToast(context: Context?, toast: String): Toast? {
        // Without a context no toast can be made; reuse the one still on screen instead of stacking a new one
        if (context == null || (msg != null && msg?.view?.windowVisibility == View.VISIBLE)) {
            return msg
        }
        msg = Toast.makeText(context, toast, Toast.LENGTH_LONG)
        msg?.setGravity(Gravity.CENTER, 0, 0)
        msg?.show()
        return msg
    }


    /**
     * Does nothing without a focused view, and swallows any exception from the input method
     * service.
     */
    fun hideKeyboard(activity: Activity?) {
        try {
            val imm =
                activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Find the currently focused view, so we can grab the correct window token from it.
            val view = activity?.currentFocus ?: return
            imm?.hideSoftInputFromWindow(view.windowToken, 0)

        } catch (ignored: java.lang.Exception) {
        }
    }


    /**
     * False when context is null, the service is missing or no active network exists.
     */
    fun isOnline(context: Context?): Boolean {
        val connMgr =
            context?.getSystemService(Activity.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo = connMgr?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }


    /**
     * Formats milliseconds since the epoch as yyyy-MM-dd with the default locale; "00:00" is
     * returned only if formatting throws.
     */
    fun getDate(timeStamp: Long): String {
        var date: Date? = null
        var localTime: String? = null
        date = Date(timeStamp)
        localTime = try {
            val sdf = SimpleDateFormat("yyyy-MM-dd")

            sdf.format(date)
        } catch (e: Exception) {
            return "00:00"
        }
        return localTime
    }


    /**
     * Re-enables the view after 300 ms; the no-argument Handler uses the calling thread's Looper,
     * so call this from a thread that has one.
     */
    fun stopMultiClick(view: View?) {
        view?.isEnabled = false
        Handler().postDelayed({ view?.isEnabled = true }, 300)
    }

}
