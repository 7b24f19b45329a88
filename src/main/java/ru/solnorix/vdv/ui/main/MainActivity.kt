/*
 * Hosts the app's bottom-navigation screens. At creation it first applies the stored language and
 * theme, then inflates the layout, wires navigation and runs a chain of permission and settings
 * prompts. setTheme must run before setContentView so the chosen style reaches the inflated views.
 * Bottom-bar taps go through onNavigationItemSelected using the shared navController, and
 * onSupportNavigateUp uses mAppBarConfiguration to choose between opening a drawer and navigating
 * up. onActivityResult reacts only to the battery-optimization request, warning with a toast if
 * the exemption is still missing.
 */
package ru.solnorix.vdv.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import app.data.settings.Language
import app.data.settings.Theme
import app.data.settings.Registry.storageManager
import app.calls.NotificationsHelper
import app.ui.home.dialogs.CancelDialogListener
import app.ui.home.dialogs.DialogCloseListener
import app.ui.main.MainViewModel
import app.ui.main.OpenAppSettingsListener
import app.ui.main.OpenPermissionEditorListener
import app.ui.main.DisableAutoConnectListener
import app.ui.main.DisableAutoStartListener

import com.google.android.material.bottomnavigation.BottomNavigationView

import app.util.AndroidVersionUtils

import java.util.Locale

import ru.solnorix.myvizit.R

/**
 * Основная активность прилоежния.
 */

class MainActivity : AppCompatActivity(),
        BottomNavigationView.OnNavigationItemSelectedListener {

    private val TAG = "MainActivity"

    /**
     * Distinct request codes let result callbacks tell the runtime-permission request apart from
     * the battery-exemption screen.
     */
    private val PERMISSIONS_REQUEST_CODE = 200
    private val BATTERY_REQUEST_CODE = 201

    /**
     * Checked as a group in onCreate: if any one is not granted, the whole array is requested,
     * including those already granted.
     */
    private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.SET_ALARM,
            Manifest.permission.VIBRATE
    )

    companion object {

        const val MODE_DEFAULT = 0

    }

    /**
     * Both are assigned in onCreate; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAppBarConfiguration: AppBarConfiguration
    lateinit var navController: NavController

    // основная рабочая модель
    val viewModel: MainViewModel by viewModels()

    /**
     * The configuration built in onCreate has no openable layout, so openableLayout is null there
     * and this method goes straight to navigateUp, then the fallback listener, then the
     * superclass.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.navHostFragment)
        val configuration = mAppBarConfiguration
        val drawerLayout = configuration.openableLayout
        val currentDestination = navController.currentDestination
        val topLevelDestinationIds = configuration.topLevelDestinations
        if (drawerLayout != null && currentDestination != null) {
            val currentGraph = currentDestination.hierarchy
            // hierarchy yields the current destination first and then each enclosing graph
            // outward, so a top-level id anywhere in that chain opens the drawer.
            for (destinationId in currentGraph) {
                if (topLevelDestinationIds.contains(destinationId.id)) {
                    drawerLayout.open()
                    return true
                }
            }
        }
        var handled = navController.navigateUp()
        if (!handled) {
            // A missing fallback listener counts as not handled, leaving the decision to the
            // superclass.
            handled = configuration.fallbackOnNavigateUpListener?.onNavigateUp() ?: false
        }
        return handled || super.onSupportNavigateUp()
    }

    /**
     * Menu item ids double as destination ids, so each item id must match a destination in the
     * navigation graph.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val controller = navController
        val currentDestination = controller.currentDestination
        // Tapping the item of the screen already shown returns false and does nothing, so no
        // second copy of that screen is pushed.
        if (currentDestination != null && menuItem.itemId == currentDestination.id) {
            return false
        }
        // With null arguments and null options there is no pop-up-to behaviour, so each switch
        // between tabs adds an entry to the back stack.
        controller.navigate(menuItem.itemId, null, null)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // скрываем клавиатуру по событию жизненного цикла фрагментов
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                // The callback is registered recursively, so child fragments that pause also hide
                // the keyboard. When nothing has focus, a new View's token is passed instead.
                override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
                    // скрываем клавиатуру
                    val hideKeyboard = (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    hideKeyboard.hideSoftInputFromWindow((currentFocus ?: View(this@MainActivity)).windowToken,
                        0)
                }
            }, true
        )
        // создаём рабочую модель
        viewModel
        // читаем последний установленный язык
        storageManager.getLanguage().run {
            // Language.Device keeps the current default locale's language; for example,
            // Language.Russian gives "ru", which becomes Locale("ru").
            when (this) {
                Language.Device -> Locale.getDefault().language
                Language.Russian -> "ru"
                Language.English -> "en"
            }
        }.let { language ->
            Locale.setDefault(Locale(language))
            // принудительно меняем локаль в настройках приложения
            resources.apply {
                // The same language is set on the resource configuration and applied with
                // updateConfiguration, so strings loaded later by setContentView use it; this must
                // stay ahead of inflation.
                configuration.setLocale(Locale(language.lowercase()))
                updateConfiguration(configuration, this.displayMetrics)
            }
        }
        // читаем последнюю установленную тему
        val theme = when (storageManager.getTheme()) {
            // Each explicit theme maps to one style; only Theme.None depends on the system
            // setting.
            Theme.Dark -> R.style.DarkTheme
            Theme.DarkerGrey -> R.style.DarkerGreyTheme
            Theme.Grey -> R.style.GreyTheme
            Theme.Light -> R.style.LightTheme
            // получаем системную установку
            Theme.None -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                // With Theme.None the night bits of uiMode decide: UI_MODE_NIGHT_YES gives
                // DarkTheme, UI_MODE_NIGHT_UNDEFINED gives GreyTheme, and NO or any other value
                // gives LightTheme.
                Configuration.UI_MODE_NIGHT_NO -> R.style.LightTheme
                Configuration.UI_MODE_NIGHT_YES -> R.style.DarkTheme
                Configuration.UI_MODE_NIGHT_UNDEFINED -> R.style.GreyTheme
                else -> R.style.LightTheme
            }
        }
        // устанавливаем тему приложения
        setTheme(theme)
        // Comes after setTheme so the views are inflated with the selected style.
        setContentView(R.layout.activity_main)
        // инициализируем навигацию
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // These five destinations are top-level: no up arrow is shown on them, and
        // onSupportNavigateUp checks against this same set.
        val appBarConfiguration = AppBarConfiguration(setOf(
                R.id.nav_main,
                R.id.nav_visitors,
                R.id.nav_settings,
                R.id.nav_saved_dialogs,
                R.id.nav_bookmarks)
        )
        this.mAppBarConfiguration = appBarConfiguration
        // Needs the nav host fragment from the layout just inflated, so it must follow
        // setContentView.
        this.navController = Navigation.findNavController(this, R.id.navHostFragment)
        navView.setupWithNavController(navController)
        // Set after setupWithNavController, replacing the listener that call installed, so taps
        // reach onNavigationItemSelected.
        navView.setOnNavigationItemSelectedListener(this)
        // проверяем разрешения
        if (REQUIRED_PERMISSIONS.all { permission ->
                    ContextCompat.checkSelfPermission(
                            this,
                            permission) == PackageManager.PERMISSION_GRANTED
                }) {
        } else {
            // запрашиваем разрешения
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE)
        }
        // разрешения на наложение окон и работу без оптимизации батареи
        if (AndroidVersionUtils.isMarshmallowOrLater()) {
            // Opens the system overlay-permission screen for this package only, through the
            // package: URI.
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                intent.data = Uri.parse("package:" + packageName)
                startActivityForResult(intent, 101)
            }
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // If both the overlay permission and the exemption are missing, both settings screens
            // are launched one after the other in the same onCreate.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:" + packageName)
                startActivityForResult(intent, BATTERY_REQUEST_CODE)
            }
        }
        // для устройств Xaomi
        val miuiVersion = try {
            // The system property is read by reflection; any failure, whether class or method
            // lookup, invocation or the cast, leaves the value null.
            Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java)
                    .invoke(null, "ro.miui.ui.version.name") as String?
        } catch (e: Exception) {
            null
        }
        // определяемся с производителем
        val xiaomi = !TextUtils.isEmpty(miuiVersion)
        // Both op checks run on every start, even when the dialog below will not be shown.
        var bgPermission = AndroidVersionUtils.isOpAllowed(this, 10020)
        var asPermission = AndroidVersionUtils.isOpAllowed(this, 10014)
        // Shown only while storageManager.isShowXiaomiDialog() and xiaomi are both true and at least one of
        // the two ops is not allowed.
        if (storageManager.isShowXiaomiDialog() && (xiaomi && !(bgPermission && asPermission))) {
            // Each button is optional in the layout; a missing one is left without a listener.
            // Every listener receives the dialog so it can act on it.
            val longDialogView =
                    LayoutInflater.from(this).inflate(R.layout.dialog_xiaomi, null, false)
            val dialog = AlertDialog.Builder(this).setView(longDialogView).create()
            val btYes: Button? = longDialogView.findViewById(R.id.btYes)
            if (btYes != null) {
                btYes.setOnClickListener(OpenPermissionEditorListener(this, dialog))
            }
            val btLater: Button? = longDialogView.findViewById(R.id.btLater)
            if (btLater != null) {
                btLater.setOnClickListener(DialogCloseListener(dialog))
            }
            val btNever: Button? = longDialogView.findViewById(R.id.btNever)
            if (btNever != null) {
                btNever.setOnClickListener(DisableAutoStartListener(this, dialog))
            }
            dialog.show()
        }
        // The preference is read before the system state, and the dialog is built only when both
        // allow it.
        val showNotificationsDialog = storageManager.isShowNotificationsDialog()
        val areNotificationsEnable = NotificationsHelper.areNotificationsEnabled()
        // Shown only while this dialog is still wanted and notifications are off; it can be shown
        // at the same time as the one above.
        if (showNotificationsDialog && !areNotificationsEnable) {
            // Built the same way as the dialog above, but its Later button uses
            // CancelDialogListener and its Never button DisableAutoConnectListener.
            val longDialogView =
                    LayoutInflater.from(this).inflate(R.layout.dialog_notifications, null, false)
            val dialog = AlertDialog.Builder(this).setView(longDialogView).create()
            val btYes: Button? = longDialogView.findViewById(R.id.btYes)
            if (btYes != null) {
                btYes.setOnClickListener(OpenAppSettingsListener(this, dialog))
            }
            val btLater: Button? = longDialogView.findViewById(R.id.btLater)
            if (btLater != null) {
                btLater.setOnClickListener(CancelDialogListener(dialog))
            }
            val btNever: Button? = longDialogView.findViewById(R.id.btNever)
            if (btNever != null) {
                btNever.setOnClickListener(DisableAutoConnectListener(this, dialog))
            }
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored; the exemption is checked again directly, since the settings
        // screen's result does not say what the user chose.
        if (requestCode == BATTERY_REQUEST_CODE) {
            // Same version guard as in onCreate, where the battery request is only sent on those
            // versions.
            if (AndroidVersionUtils.isMarshmallowOrLater()) {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Toast.makeText(this, getString(R.string.toastDoesntIgnoreOptimizations),
                            Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
