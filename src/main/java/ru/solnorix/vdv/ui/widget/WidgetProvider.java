/*
 * Renders the home-screen widget. For each widget id it builds RemoteViews styled by the stored
 * theme, links the logo to MainActivity, and fills up to three server rows from
 * Registry.networkManager's profiles, each with a name, a state icon and a TOGGLE broadcast to
 * WidgetBroadcastReceiver. That receiver toggles the profile and sends ACTION_APPWIDGET_UPDATE
 * back here. The inherited onReceive turns that broadcast into another onUpdate call, so the icons
 * follow each toggle.
 */
package ru.solnorix.vdv.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.Pair;
import kotlin.text.StringsKt;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.util.AndroidVersionUtils;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.MainActivity;

public final class WidgetProvider extends AppWidgetProvider {

  /**
   * This method only delegates to AppWidgetProvider.onReceive, which dispatches widget update
   * broadcasts to onUpdate. Without the super call, no redraw would happen.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);

  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    if (context == null) {
      return;
    }
    if (appWidgetManager == null) {
      return;
    }
    if (appWidgetIds == null) {
      return;
    }
    for (int appWidgetId : appWidgetIds) {
      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      // The switch sets the context theme before resolveAttribute reads generalTextColor below, so
      // the text color comes from the same style as the chosen background. Ordinals 1 to 4 pick a
      // fixed style, and any other ordinal, including 0, falls through to the night-mode branch.
      switch (Registry.storageManager.getTheme().ordinal()) {
        case 1:
          context.setTheme(R.style.LightTheme);
          rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_light_background);
          break;
        case 2:
          context.setTheme(R.style.DarkTheme);
          rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_dark_background);
          break;
        case 3:
          context.setTheme(R.style.GreyTheme);
          rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_grey_background);
          break;
        case 4:
          context.setTheme(R.style.DarkerGreyTheme);
          rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_darker_grey_background);
          break;
        default:
          // Follow the system night mode
          switch (context.getResources().getConfiguration().uiMode
              & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
              context.setTheme(R.style.GreyTheme);
              rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_grey_background);
              break;
            case Configuration.UI_MODE_NIGHT_YES:
              context.setTheme(R.style.DarkTheme);
              rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_dark_background);
              break;
            case Configuration.UI_MODE_NIGHT_NO:
              context.setTheme(R.style.LightTheme);
              rv.setInt(R.id.baseLayout, "setBackgroundResource", R.drawable.widget_light_background);
              break;
            // For a night-mode value outside the three named cases, the light style is set but no
            // background resource is applied, so the layout's own background stays.
            default:
              context.setTheme(R.style.LightTheme);
              break;
          }
          break;
      }
      Resources.Theme theme = context.getTheme();
      TypedValue typedValue = new TypedValue();
      // With resolveRefs set to true, typedValue.data holds the final resolved color, and every
      // visible server name is painted with it.
      theme.resolveAttribute(R.attr.generalTextColor, typedValue, true);

      // All three rows start hidden, so only slots with a matching profile become visible. With no
      // profiles, every row stays hidden.
      rv.setViewVisibility(R.id.llServer1, View.GONE);
      rv.setViewVisibility(R.id.llServer2, View.GONE);
      rv.setViewVisibility(R.id.llServer3, View.GONE);

      Intent mainActivityIntent = new Intent(context, MainActivity.class);
      // The activity intent uses request code 1, and the server broadcasts use 0, 1 and 2.
      // PendingIntent matching ignores extras, so the per-slot request codes are what keep the
      // three TOGGLE intents from resolving to one shared PendingIntent, since they differ only in
      // their ID extra.
      int requestCode = 1;
      // FLAG_IMMUTABLE is passed only on Marshmallow or later, where that flag exists; older
      // versions get no flags.
      PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, requestCode,
          mainActivityIntent,
          AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0);

      rv.setOnClickPendingIntent(R.id.imgLogo, mainActivityPendingIntent);

      for (ServerProfile profile : Registry.networkManager.getProfiles()) {
        // The first value is read as enabled and the second as connected. A connected profile
        // shows ic_cloud_connected whatever its enabled value; otherwise the icon shows the
        // enabled or disabled state.
        Pair<Boolean, Boolean> pair = Registry.networkManager.getConnectionState(profile.id);
        boolean enabled = pair.getFirst();
        boolean connected = pair.getSecond();

        Intent intent = new Intent(context, WidgetBroadcastReceiver.class).putExtra("ID",
            profile.id);
        intent.setAction("TOGGLE");
        String serverName;
        if (!StringsKt.isBlank(profile.alias)) {
          serverName = profile.alias;
        } else {
          // Used when the alias is blank. The number is 1-based, so profile id 0 shows as the
          // server string followed by " 1".
          serverName = context.getString(R.string.server) + " " + (profile.id + 1);
        }
        int flag = AndroidVersionUtils.isMarshmallowOrLater() ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Only profile ids 0, 1 and 2 have slots, so a profile with any other id is skipped and
        // drawn nowhere. Two profiles with the same id write the same slot, and the later one
        // wins.
        switch (profile.id) {
          case 0:
            rv.setViewVisibility(R.id.llServer1, View.VISIBLE);
            rv.setTextViewText(R.id.tvServer1, serverName);
            rv.setTextColor(R.id.tvServer1, typedValue.data);
            rv.setOnClickPendingIntent(R.id.imgServer1,
                PendingIntent.getBroadcast(context, 0, intent, flag));
            if (connected) {
              rv.setImageViewResource(R.id.imgServer1, R.drawable.ic_cloud_connected);
            } else {
              rv.setImageViewResource(R.id.imgServer1,
                  enabled ? R.drawable.ic_cloud_enabled : R.drawable.ic_cloud_disabled);
            }
            break;
          case 1:
            rv.setViewVisibility(R.id.llServer2, View.VISIBLE);
            rv.setTextViewText(R.id.tvServer2, serverName);
            rv.setTextColor(R.id.tvServer2, typedValue.data);
            rv.setOnClickPendingIntent(R.id.imgServer2,
                PendingIntent.getBroadcast(context, 1, intent, flag));
            if (connected) {
              rv.setImageViewResource(R.id.imgServer2, R.drawable.ic_cloud_connected);
            } else {
              rv.setImageViewResource(R.id.imgServer2,
                  enabled ? R.drawable.ic_cloud_enabled : R.drawable.ic_cloud_disabled);
            }
            break;
          case 2:
            rv.setViewVisibility(R.id.llServer3, View.VISIBLE);
            rv.setTextViewText(R.id.tvServer3, serverName);
            rv.setTextColor(R.id.tvServer3, typedValue.data);
            rv.setOnClickPendingIntent(R.id.imgServer3,
                PendingIntent.getBroadcast(context, 2, intent, flag));
            if (connected) {
              rv.setImageViewResource(R.id.imgServer3, R.drawable.ic_cloud_connected);
            } else {
              rv.setImageViewResource(R.id.imgServer3,
                  enabled ? R.drawable.ic_cloud_enabled : R.drawable.ic_cloud_disabled);
            }
            break;
        }
      }
      // Each widget id gets its own freshly built RemoteViews, so nothing from an earlier draw
      // carries over.
      appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * This method and the lifecycle overrides after it only call the superclass and add no behavior.
   */
  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
      int appWidgetId, Bundle newOptions) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
  }

  @Override
  public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
    super.onRestored(context, oldWidgetIds, newWidgetIds);
  }
}
