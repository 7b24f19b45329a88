/*
 * Tests the visitors tab. The setup opens the tab empty, saves two visitors through the settings
 * store (one with a PNG photo, one without) and waits for both rows. Rows are found by their shown
 * name, since their order is not asserted. The photo tests open the full-screen viewer from a
 * row's photo and check its scaling and filters. They also check its save path, which writes a
 * temporary PNG and hands it to the file-copy service, and the case where that PNG can't be
 * written. The other tests rename a visitor through the long-press dialog and delete one by
 * swiping and confirming.
 */
package ru.solnorix.vdv.ui.main.visitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.count;
import static ru.solnorix.vdv.ui.main.MainTestSupport.idle;
import static ru.solnorix.vdv.ui.main.MainTestSupport.launch;
import static ru.solnorix.vdv.ui.main.MainTestSupport.openTab;
import static ru.solnorix.vdv.ui.main.MainTestSupport.row;
import static ru.solnorix.vdv.ui.main.MainTestSupport.swipe;
import static ru.solnorix.vdv.ui.main.MainTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import app.data.settings.Registry;
import app.data.settings.Visitor;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.VisitorView;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.MainTestSupport;
import ru.solnorix.vdv.utils.FsHelper;

@RunWith(RobolectricTestRunner.class)
public class VisitorsFragmentTest extends MainTestSupport {

    /**
     * Encodes a 40 by 30 single-colour bitmap as PNG, giving a small non-empty photo whose size
     * differs from what the viewer scales it to.
     */
    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Looks only at the rows counted in the list. A position with no view gives null and is
     * skipped, and null is returned when no row shows the name.
     */
    private static VisitorView rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < count(list); i++) {
            VisitorView view = (VisitorView) row(list, i);
            if (view != null && view.nameText.getText().toString().equals(name)) {
                return view;
            }
        }
        return null;
    }

    private MainActivity activity;
    private VisitorsFragment fragment;
    private RecyclerView list;

    /**
     * Waits for the loading panel to hide and checks the list is empty first, so the rows that
     * appear later come from the two saves below.
     */
    private void openWithTwoVisitors() {
        activity = launch();
        fragment = (VisitorsFragment) openTab(activity, R.id.nav_visitors);
        list = fragment.requireView().findViewById(R.id.rvVisitors);
        waitUntil("empty list loaded", () -> fragment.requireView().findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals(0, count(list));
        Registry.storageManager.saveVisitor(new Visitor(0, "10.0.0.7", "2026.01.01 10:00", Visitor.Outcome.DoorOpened, "Bob", photo()));
        Registry.storageManager.saveVisitor(new Visitor(0, "10.0.0.8", "2026.01.01 11:00", Visitor.Outcome.Dismissed, "Eve", null));
        waitUntil("visitors listed", () -> count(list) == 2 && rowNamed(list, "Bob") != null && rowNamed(list, "Eve") != null);
    }

    @Test
    public void listShowsOutcomesAndTheViewerShowsThePhotoAsStored() {
        // The viewer settings are stored and awaited before the tab opens, so the viewer has them
        // when it shows the photo.
        Registry.storageManager.setWhRelation(2.0f);
        Registry.storageManager.setContrastRate(1.5f);
        Registry.storageManager.setBrightnessRate(0.5f);
        waitUntil("snapshot settings", () -> Registry.storageManager.getWhRelation() == 2.0f
                && Registry.storageManager.getContrastRate() == 1.5f && Registry.storageManager.getBrightnessRate() == 0.5f);
        openWithTwoVisitors();
        VisitorView bob = rowNamed(list, "Bob");
        // A door-opened visit tints its type icon with the open-door colour, and a dismissed one
        // uses the missed-call colour.
        assertEquals(ContextCompat.getColor(activity, R.color.open_door_border), bob.typeImage.getImageTintList().getDefaultColor());
        assertEquals(ContextCompat.getColor(activity, R.color.missed_call_border),
                rowNamed(list, "Eve").typeImage.getImageTintList().getDefaultColor());
        assertNotNull(bob.photoImage.getDrawable());

        View viewer = fragment.requireView().findViewById(R.id.photoViewer);
        assertEquals(View.GONE, viewer.getVisibility());
        bob.photoImage.performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        ImageFilterView image = viewer.findViewById(R.id.imgPhoto);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // With WhRelation 2.0, the shown bitmap is 90% of the screen width wide and half that
        // high. For example, a 1080-pixel-wide screen gives 972 by 486, each truncated to int.
        double width = activity.getResources().getDisplayMetrics().widthPixels * .9;
        assertEquals((int) width, shown.getWidth());
        assertEquals((int) (width / 2.0), shown.getHeight());
        // The stored contrast and brightness rates become the image filter's values and are
        // compared exactly.
        assertEquals(1.5f, image.getContrast(), 0f);
        assertEquals(0.5f, image.getBrightness(), 0f);

        viewer.findViewById(R.id.btClose).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void savePhotoWritesAPngAndCopiesItWhereTheUserPicks() {
        openWithTwoVisitors();
        rowNamed(list, "Bob").photoImage.performClick();
        idle();
        fragment.requireView().findViewById(R.id.btSavePhoto).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("image/png", pick.getType());
        // The temporary PNG must already be written, and non-empty, by the time the document
        // picker is requested.
        assertTrue(fragment.photoFile.length() > 0);

        Uri target = Uri.parse("content://documents/photo.png");
        // Answering the picker with a document URI must start the copy service from the temporary
        // file to that URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
        Intent copy;
        // Services are taken from the application's shadow until the copy service appears.
        do {
            copy = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!copy.getComponent().getClassName().equals(FsHelper.ExtractFileService.class.getName()));
        assertEquals(Uri.fromFile(fragment.photoFile), copy.getParcelableExtra("INPUT"));
        assertEquals(target, copy.getParcelableExtra("OUTPUT"));
    }

    @Test
    public void savePhotoAsksForNoLocationWhenThePngCannotBeWritten() throws Exception {
        openWithTwoVisitors();
        // A plain file where the cache folder should be: no temporary PNG can be created in it.
        File cache = activity.getCacheDir();
        // The cache directory must be empty before delete can succeed, so its files are removed
        // first.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        // createNewFile then leaves a regular file at the cache directory's path.
        assertTrue(cache.delete() && cache.createNewFile());
        rowNamed(list, "Bob").photoImage.performClick();
        idle();
        fragment.requireView().findViewById(R.id.btSavePhoto).performClick();
        ShadowActivity.IntentForResult started;
        // Every started request is checked, and none may be a create-document picker.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        }
        // When the PNG can't be written, photoFile stays null and the extraction-failed toast is
        // shown.
        assertNull(fragment.photoFile);
        assertEquals(activity.getString(R.string.fileExtractionFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressRenamesTheVisitor() {
        openWithTwoVisitors();
        rowNamed(list, "Eve").performLongClick();
        // The long press opens a menu, and item 0 raises the name dialog used below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText("Courier");
        dialog.findViewById(R.id.btOk).performClick();
        waitUntil("renamed", () -> rowNamed(list, "Courier") != null);
        // Still two rows: the rename changes the existing row rather than adding one.
        assertEquals(2, count(list));
    }

    @Test
    public void swipeDeletesAfterConfirmationWithThePhoto() throws Exception {
        openWithTwoVisitors();
        // The photo file's name is built from the visitor's address and time fields, and it must
        // exist before the delete.
        File photo = new File(activity.getFilesDir(), "visitor_10.0.0.7_2026.01.01 10:00.png");
        assertTrue(photo.exists());
        // Swipes using the row's adapter position, which is looked up from the view rather than
        // assumed.
        swipe(list, list.getChildAdapterPosition(rowNamed(list, "Bob")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        waitUntil("deleted", () -> count(list) == 1);
        assertNotNull(rowNamed(list, "Eve"));
        // Deleting the visitor must also remove its photo file.
        assertFalse(photo.exists());
    }
}
