/*
 * Handles the TOGGLE broadcast sent by the widget's server icons. It finds the profile whose id
 * matches the ID extra, flips it between enabled and disabled through Registry.networkManager,
 * then asks WidgetProvider to redraw every widget instance. Other actions, and a null context,
 * intent or action, are ignored.
 */
package ru.solnorix.vdv.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;

import ru.solnorix.vdv.Application;

public final class WidgetBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null) {
      return;
    }
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    switch (action) {
      case "TOGGLE":
        // A missing ID extra gives -1, so the lookup finds nothing unless some profile has that
        // id. An unmatched id returns without any toggle or redraw.
        int profileId = intent.getIntExtra("ID", -1);
        ServerProfile serverProfile = null;
        for (ServerProfile profile : Registry.networkManager.getProfiles()) {
          if (profile.id == profileId) {
            serverProfile = profile;
            break;
          }
        }
        if (serverProfile == null) {
          return;
        }
        // An enabled profile goes to disableServer, and any other goes to enableServer.
        if (serverProfile.isEnabled()) {
          Registry.networkManager.disableServer(profileId);
        } else {
          Registry.networkManager.enableServer(profileId);
        }
        // Sending ACTION_APPWIDGET_UPDATE with all current widget ids makes AppWidgetProvider
        // route the broadcast to WidgetProvider.onUpdate. That method reads the new connection
        // state and redraws the icons.
        Application.AppHelper appHelper = Application.Companion;
        Intent updateIntent = new Intent(appHelper.getContext(), WidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
            AppWidgetManager.getInstance(appHelper.getContext()).getAppWidgetIds(new ComponentName(appHelper.getContext(),
                WidgetProvider.class)));
        appHelper.getContext().sendBroadcast(updateIntent);
        break;
    }
  }
}
