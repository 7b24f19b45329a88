package app.ui.main;

import androidx.lifecycle.ViewModel;

/**
 * Рабочая модель главного окна. MainActivity only creates it; the tabs keep their own models.
 */
public final class MainViewModel extends ViewModel {
}
