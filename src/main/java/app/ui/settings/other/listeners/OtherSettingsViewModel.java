package app.ui.settings.other.listeners;

import b.n.s0;

/**
 * Holds no state. The settings listeners write straight to the settings store.
 */
public final class OtherSettingsViewModel extends s0 {
}
