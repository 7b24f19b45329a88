/*
 * View model for the bookmarks tab that exposes the stored bookmarked messages as a flow, and
 * passes bookmark changes and deletions by message id to the settings store.
 */
package app.ui.main.bookmarks;

import androidx.lifecycle.ViewModel;

import java.util.List;

import app.data.settings.Message;
import app.data.settings.Registry;

import kotlinx.coroutines.flow.Flow;

/**
 * Model of the Bookmarks tab: the bookmarked messages from the settings store.
 */
public final class BookmarksViewModel extends ViewModel {
    public final Flow<List<Message>> bookmarks = Registry.storageManager.getBookmarkedMessages();

    public final void onMessageBookmarkChanged(int id, boolean bookmarked) {
        Registry.storageManager.setBookmarked(id, bookmarked);
    }

    public final void onMessageDelete(int id) {
        Registry.storageManager.deleteMessage(id);
    }
}
