/*
 * Holds no state or methods; the settings listeners only null-check it.
 */
package app.ui.settings.other.listeners;

import androidx.lifecycle.ViewModel;

public final class OtherSettingsViewModel extends ViewModel {
}
