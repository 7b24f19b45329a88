/*
 * Handles notification button broadcasts: the ACTION extra selects dismissCall, acceptCall or
 * openDoor on Registry.networkManager, passing the SERVER_ID extra, or -1 when that extra is
 * absent. A null intent, a null action or any other action string does nothing.
 */
package ru.solnorix.vdv.ui.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.settings.Registry;

public final class NotificationActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      return;
    }
    int profileId = intent.getIntExtra("SERVER_ID", -1);
    String action = intent.getStringExtra("ACTION");
    if (action == null) {
      return;
    }
    switch (action) {
      case "DISMISS_CALL":
        Registry.networkManager.dismissCall(profileId);
        break;
      case "ACCEPT_CALL":
        Registry.networkManager.acceptCall(profileId);
        break;
      case "OPEN_DOOR":
        Registry.networkManager.openDoor(profileId);
        break;
    }
  }
}
