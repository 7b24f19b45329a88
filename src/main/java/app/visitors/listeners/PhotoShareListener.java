/*
 * Exports the photo shown in the visitors photo viewer. It renders the imgPhoto view to a bitmap,
 * writes it as a PNG into the app cache, keeps that file on the fragment, then opens the system
 * document picker so the user chooses where to create the image. The picker reply goes back to the
 * fragment under pickImageRequestCode.
 */
package app.visitors.listeners;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.view.ViewKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Random;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

public final class PhotoShareListener implements View.OnClickListener {
    public final VisitorsFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VisitorsFragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ViewGroup viewGroup = fragment.getPhotoViewer();
        ImageFilterView imageFilterView = null;
        if (viewGroup != null) {
            imageFilterView = (ImageFilterView) viewGroup.findViewById(R.id.imgPhoto);
        }
        // Without a viewer or an imgPhoto view, the click does nothing, not even a toast.
        if (imageFilterView != null) {
            // Draws the view's current appearance into a new ARGB_8888 bitmap the size of the
            // view.
            Bitmap bitmap = ViewKt.drawToBitmap(imageFilterView, Bitmap.Config.ARGB_8888);
            VisitorsViewModel viewModel = fragment.getViewModel();
            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
            Objects.requireNonNull(viewModel);
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            File file = null;
            try {
                File cacheDir = context.getCacheDir();
                StringBuilder builder = new StringBuilder("tempBmp_");
                // A random hex suffix gives each export its own name, such as tempBmp_1a2b3c.png;
                // earlier files are not removed here.
                builder.append(Integer.toHexString(new Random().nextInt()));
                builder.append(".png");
                File tempFile = new File(cacheDir, builder.toString());
                FileOutputStream out = new FileOutputStream(tempFile);
                // PNG is lossless, so the quality value 100 has no effect. file stays null if
                // compress reports failure or if opening or closing the stream throws.
                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                if (written)
                    file = tempFile;
            } catch (IOException ignored) {
            }
            // Overwritten on every click, with null when the write failed.
            fragment.photoFile = file;
            // With no PNG written there is nothing to copy, so no location is asked for.
            if (file == null) {
                Toast.makeText(context, R.string.fileExtractionFailed, Toast.LENGTH_LONG).show();
                return;
            }
            // Asks the system for a new openable document of type image/png; the fragment receives
            // the result with pickImageRequestCode.
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.setType("image/png");
            intent.addCategory("android.intent.category.OPENABLE");
            fragment.startActivityForResult(intent, fragment.pickImageRequestCode);
        }
    }

    public PhotoShareListener(VisitorsFragment fragment) {
        this.fragment = fragment;
    }
}
