package app.ui.listener;

import android.view.ContextMenu;
import android.view.View;

/**
 * Обработчик событий нажатия и показа контекстного меню.
 */
public interface ViewMenuListener {
  /**
   * valueId is an extra int passed along with the standard context-menu arguments.
   */
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int valueId);
  public void onClick(View view);

}
