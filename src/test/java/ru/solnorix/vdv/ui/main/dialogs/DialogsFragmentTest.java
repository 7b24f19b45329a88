/*
 * Covers saved recordings in three ways: the rows in the dialogs tab, the DialogsViewModel load
 * callback, and the lookup of image files that belong to each recording. The tests create empty
 * files in the records directory given by FsHelper. Because such files carry no audio,
 * Robolectric's metadata retriever and media player shadows are given a duration or an exception
 * per path. The tab test goes through a launched MainActivity. The model tests build
 * DialogsViewModel directly on the application context and poll a thread-safe list that the load
 * callback appends to.
 */
package ru.solnorix.vdv.ui.main.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.count;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.row;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dialogs.recordings.DialogDataModel;
import app.dialogs.recordings.DialogsViewModel;
import kotlin.Unit;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.DialogRecordView;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.utils.FsHelper;

@RunWith(RobolectricTestRunner.class)
public class DialogsFragmentTest extends MainTestSupport {

    @Test
    public void listsRecordingsNewestNameFirstAndPlaysOne() throws Exception {
        MainActivity activity = launch();
        File dir = new File(FsHelper.getRecordsDirPath(activity));
        // mkdirs returning true asserts that the folder did not exist yet, so each test starts
        // from an empty records directory.
        assertTrue(dir.mkdirs());
        // Only the two .wav files should become rows. The png named after rec_2 and the text file
        // must be skipped, which the count of 2 below checks.
        for (String name : new String[]{"rec_1.wav", "rec_2.wav", "rec_2:000000001.png", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        String second = new File(dir, "rec_2.wav").getPath();
        // The duration is in milliseconds: 125000 ms = 125 s = 2 min 5 s, which the row shows as
        // "02:05" and uses as the progress bar maximum. The retriever entry feeds the listing and
        // the player entry feeds playback, so both are needed.
        ShadowMediaMetadataRetriever.addMetadata(second, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(125000, 0));

        RecyclerView list = openTab(activity, R.id.nav_saved_dialogs).requireView().findViewById(R.id.rvDialogs);
        waitUntil("recordings", () -> count(list) == 2);
        // rec_2.wav comes before rec_1.wav, so file names are listed in descending order.
        DialogRecordView first = (DialogRecordView) row(list, 0);
        assertEquals("rec_2.wav", first.getRecordText());
        assertEquals("02:05", first.durationText.getText().toString());
        assertEquals(125000, first.progressBar.getMax());
        assertEquals("rec_1.wav", ((DialogRecordView) row(list, 1)).getRecordText());

        // A click on the row starts playback. After 2 s of looper time the progress must have
        // reached at least 1000 ms.
        first.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(first.progressBar.getProgress() >= 1000);
        // 130 s runs past the 125 s length, so playback has finished and the progress is back at
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        assertEquals(0, first.progressBar.getProgress());
    }

    @Test
    public void loadAnswersOnceAndListsAnUnreadableRecording() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(FsHelper.getRecordsDirPath(context));
        assertTrue(dir.mkdirs());
        DialogsViewModel model = new DialogsViewModel();
        // A copy-on-write list is used because the callback may append from another thread while
        // the test thread reads the size.
        List<List<DialogDataModel>> answers = new CopyOnWriteArrayList<>();
        model.loadDialogs(context, dialogs -> {
            answers.add(dialogs);
            return Unit.INSTANCE;
        });
        waitUntil("empty folder answered", () -> !answers.isEmpty());
        // One more idle after the first answer gives a second callback time to arrive, so a size
        // of exactly one shows the load answers only once.
        idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).isEmpty());

        // A recording the retriever cannot read is listed without a duration; the load goes on.
        assertTrue(new File(dir, "bad.wav").createNewFile());
        assertTrue(new File(dir, "good.wav").createNewFile());
        // Only bad.wav makes the retriever throw; good.wav has no registered metadata.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(dir, "bad.wav").getPath()),
                new IllegalArgumentException("not a wav"));
        model.loadDialogs(context, dialogs -> {
            answers.add(dialogs);
            return Unit.INSTANCE;
        });
        waitUntil("folder listed", () -> answers.size() == 2);
        // Both files are listed, in descending name order, so bad.wav is at index 1. Its duration
        // is 0 because reading it failed, and the load did not stop there.
        assertEquals(2, answers.get(1).size());
        assertEquals("bad.wav", answers.get(1).get(1).fileName);
        assertEquals(0, answers.get(1).get(1).duration);
    }

    @Test
    public void imageNumbersBelongToTheirOwnRecordFromZeroOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(FsHelper.getRecordsDirPath(context));
        assertTrue(dir.mkdirs());
        // Image names are the record name without extension, a colon and a nine-digit number.
        // rec_10 starts with the same characters as rec_1, so its image must not be counted for
        // rec_1.
        for (String name : new String[]{"rec_1:000000000.png", "rec_1:000000007.png", "rec_10:000000003.png"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        DialogsViewModel model = new DialogsViewModel();
        // The dialogs list is set directly instead of being loaded, and the index passed to
        // getImageNumbers is a position in this list.
        model.dialogs = List.of(new DialogDataModel("rec_1.wav", 0, 0), new DialogDataModel("rec_10.wav", 0, 1));
        List<Integer> numbers = new ArrayList<>(model.getImageNumbers(context, 0));
        // Sorted because the order of the returned numbers is not part of what is checked.
        Collections.sort(numbers);
        assertEquals(List.of(0, 7), numbers);
        assertEquals(List.of(3), new ArrayList<>(model.getImageNumbers(context, 1)));
        // The file name is rebuilt from the record and the number with zero padding, so number 0
        // of rec_1 gives nine zeros after the colon.
        assertEquals("rec_1:000000000.png", model.getImageFile(context, 0, 0).getName());
    }
}
