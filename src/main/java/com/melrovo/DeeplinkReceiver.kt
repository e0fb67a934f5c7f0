/*
 * Handles a broadcast by checking its extras for a deep-link path and a custom payload, logging at
 * verbose level under the "Activity" tag for each key that is absent.
 */
package com.melrovo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class DeeplinkReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        val extras = intent?.extras;
        // A null intent or an intent without extras logs nothing.
        if (extras != null) {
            if (extras.containsKey("clickDeepLinkPath")) {
                extras.getString("clickDeepLinkPath");
            } else {
                Log.v("Activity", "Does not have deeplink path.");
            }
            if (extras.containsKey("clickCustomPayload")) {
                extras.getString("clickCustomPayload");
            } else {
                Log.v("Activity", "Does not have custom payload.");
            };

        }
    }

}
