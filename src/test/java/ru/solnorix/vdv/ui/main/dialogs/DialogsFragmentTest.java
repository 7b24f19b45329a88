package ru.solnorix.vdv.ui.main.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.count;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.row;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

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
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"rec_1.wav", "rec_2.wav", "rec_2:000000001.png", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        String second = new File(dir, "rec_2.wav").getPath();
        ShadowMediaMetadataRetriever.addMetadata(second, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(125000, 0));

        RecyclerView list = openTab(activity, R.id.nav_saved_dialogs).requireView().findViewById(R.id.rvDialogs);
        waitUntil("recordings", () -> count(list) == 2);
        DialogRecordView first = (DialogRecordView) row(list, 0);
        assertEquals("rec_2.wav", first.getRecordText());
        assertEquals("02:05", first.durationText.getText().toString());
        assertEquals(125000, first.progressBar.getMax());
        assertEquals("rec_1.wav", ((DialogRecordView) row(list, 1)).getRecordText());

        first.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(first.progressBar.getProgress() >= 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        assertEquals(0, first.progressBar.getProgress());
    }
}
