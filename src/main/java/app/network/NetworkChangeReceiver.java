/*
 * Listens for connectivity broadcasts and asks the shared ProfileManager in Registry to reconnect
 * when the active network switches to Wi-Fi or mobile from some other state. Two fields carry
 * state between calls: ignoreNext swallows the first broadcast after construction, and
 * lastNetworkType remembers the last type that triggered a reconnect. A null context or intent is
 * ignored without touching either field.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kotlin.jvm.internal.Intrinsics;

import app.data.settings.ProfileManager;
import app.data.settings.Registry;
import app.support.ByteReader;
import app.logging.Logger;

public final class NetworkChangeReceiver extends BroadcastReceiver {
   public final String tag;
   /**
    * Starts true, so the first onReceive call only clears it and does no network check.
    */
   public boolean ignoreNext;
   /**
    * Holds -1 when no active network is known, so losing the network and regaining the same type
    * still counts as a switch.
    */
   public int lastNetworkType;

   public NetworkChangeReceiver() {
      this.tag = "NetworkChangeReceiver";
      this.ignoreNext = true;
      this.lastNetworkType = -1;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      if (context != null) {
         if (intent != null) {
            // The first broadcast is skipped
            if (this.ignoreNext) {
               this.ignoreNext = false;
            } else {
               ConnectivityManager manager;
               Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
               if (service instanceof ConnectivityManager) {
                  manager = (ConnectivityManager)service;
               } else {
                  manager = null;
               }

               // Without a connectivity service, the call returns and leaves lastNetworkType as it
               // was.
               if (manager == null) {
                  return;
               }

               NetworkInfo networkInfo = manager.getActiveNetworkInfo();
               if (networkInfo == null) {
                  // Resetting here makes a later Wi-Fi to none to Wi-Fi sequence reconnect again.
                  this.lastNetworkType = -1;
                  return;
               }

               int type = networkInfo.getType();
               // React only to a switch to Wi-Fi or mobile
               if (type == ConnectivityManager.TYPE_WIFI && this.lastNetworkType != ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE && this.lastNetworkType != ConnectivityManager.TYPE_MOBILE) {
                  // The type is stored before the reconnect, so if networkManager is unset and the
                  // throw below fires, the same type will not trigger again.
                  this.lastNetworkType = type;
                  Logger logger = Logger.INSTANCE;
                  String logTag = this.tag;
                  StringBuilder builder = ByteReader.startBuilder(
                     "Network connection has changed, recreating socket and reconnecting. Network type: "
                  );
                  builder.append(this.lastNetworkType);
                  String message = builder.toString();
                  Logger.Importance importance = Logger.Importance.MEDIUM;
                  logger.log(logTag, message, importance, true);
                  ProfileManager networkManager = Registry.networkManager;
                  if (networkManager == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("networkManager");
                     throw null;
                  }

                  networkManager.reconnect();
               }
            }
         }
      }
   }
}
