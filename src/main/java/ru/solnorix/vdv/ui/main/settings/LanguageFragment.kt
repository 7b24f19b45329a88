/*
 * Lets the user pick Russian, English or the device language with three radio buttons, and the
 * stored choice decides which button starts checked. A pick is saved through the registry's
 * storage manager and applied at once. Applying it replaces the default locale and the resources
 * configuration, recreates the activity, then navigates to the settings destination.
 */
package ru.solnorix.vdv.ui.main.settings

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.data.settings.Registry
import app.data.settings.Language
import java.util.Locale
import ru.solnorix.myvizit.R

class LanguageFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_set_language, viewGroup, false)

        val rbRussian = view.findViewById<RadioButton>(R.id.rbRussian)
        val rbEnglish = view.findViewById<RadioButton>(R.id.rbEnglish)
        val rbDevice = view.findViewById<RadioButton>(R.id.rbDevice)

        rbEnglish.setOnClickListener(this)
        rbRussian.setOnClickListener(this)
        rbDevice.setOnClickListener(this)

        val language = Registry.storageManager.getLanguage()
        rbRussian.isChecked = language == Language.Russian
        rbEnglish.isChecked = language == Language.English
        rbDevice.isChecked = language == Language.Device

        return view
    }

    override fun onClick(view: View) {
        val languageName: String
        val language: Language

        when (view.id) {
            R.id.rbRussian -> {

                // If the chosen language already matches the default locale's language code, this
                // returns before anything is stored or applied.
                if (Locale.getDefault().language == "ru") return

                language = Language.Russian
                languageName = "ru"
            }

            R.id.rbEnglish -> {
                if (Locale.getDefault().language == "en") return

                language = Language.English
                languageName = "en"
            }

            R.id.rbDevice -> {
                if (Locale.getDefault().language == "") return

                Registry.storageManager.setLanguage(Language.Device)
                // applyLanguage may have overwritten the default, so the device's own locale comes back first.
                Locale.setDefault(Resources.getSystem().configuration.locale)
                // The stored value is the Device marker. The tag passed on is the system locale's
                // full tag, for example en-US, rather than a bare code.
                languageName = Locale.getDefault().toLanguageTag()
                applyLanguage(languageName)
                return
            }

            else -> return
        }

        Registry.storageManager.setLanguage(language)
        applyLanguage(languageName)
    }

    fun applyLanguage(languageName: String) {
        // Without an attached activity nothing can be recreated, so only a toast is shown and
        // neither the locale nor the configuration changes. The caller has already saved the
        // preference by this point.
        if (activity == null) {
            Toast.makeText(
                context,
                getString(R.string.failedToChangeLanguage),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val locale = Locale.forLanguageTag(languageName)
        Locale.setDefault(locale)

        val res: Resources = resources
        val dm: DisplayMetrics = res.displayMetrics
        val conf: Configuration = res.configuration
        // Both the default locale and the resources configuration are set, so locale-based
        // formatting and resource lookups agree. Recreating the activity makes existing views pick
        // up the new strings.
        conf.setLocale(Locale.forLanguageTag(languageName.lowercase(Locale.ROOT)))
        res.updateConfiguration(conf, dm)

        (activity as Activity).recreate()
        Navigation.findNavController(this.requireActivity(), R.id.navHostFragment)
            .navigate(R.id.nav_settings, null)
    }
}
