package app.ui.main;

import androidx.lifecycle.ViewModel;

/**
 * The main window's view model. MainActivity only creates it; the tabs keep their own models.
 */
public final class MainViewModel extends ViewModel {
}
