/*
 * Shows a camera preview that decodes codes with CodeScanner once camera permission is granted.
 * onCreate inflates the layout, then either requests the permission with code 100 or starts
 * scanning; the permission result starts scanning or finishes the activity. The scanner view and
 * the CodeScanner are built lazily, the scanner from the view, so neither exists before its first
 * use after setContentView. The preview restarts in onResume and resources are released in
 * onPause; decoded codes go to ScanResultHandler and taps on the view go to ScanDoneClickListener.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.settings.connection.listeners.ScanCancelClickListener;
import app.ui.settings.connection.listeners.ScanDoneClickListener;
import app.ui.settings.connection.listeners.ScanResultHandler;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ru.solnorix.myvizit.R;

public final class ScanActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    public final int permissionRequestCode = 100;
    /**
     * Lazy so findViewById runs after setContentView in onCreate; a lookup while the activity is
     * constructed would find no view.
     */
    public final Lazy scannerView = LazyKt.lazy(new ScannerViewProvider());
    /**
     * Built from scannerView on the first getScannerController call, which therefore must come
     * after setContentView.
     */
    public final Lazy scannerController = LazyKt.lazy(new ScannerControllerProvider());

    public final CodeScanner getScannerController() {
        return (CodeScanner)this.scannerController.getValue();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        // Only PERMISSION_DENIED triggers the request; with the permission already held, scanning
        // starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, this.permissionRequestCode);
        } else
            startScanning();

        // The back button is wired in both branches, so it works whether or not scanning has
        // started.
        Button backToSettingsButton = findViewById(R.id.btBackToSettings);
        backToSettingsButton.setOnClickListener(new ScanCancelClickListener(this));
    }

    public final void startScanning() {
        getScannerController().startPreview();
        Object scannerViewValue = this.scannerView.getValue();
        Intrinsics.checkNotNullExpressionValue(scannerViewValue, "<get-scannerView>(...)");
        ((CodeScannerView)scannerViewValue).setOnClickListener(new ScanDoneClickListener(this));

        CodeScanner scannerController = getScannerController();
        ScanResultHandler resultHandler = new ScanResultHandler(this);
        // Install the decode callback: the scanner hands it each code it decodes
        scannerController.setDecodeCallback(resultHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts what onPause released, once the camera permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            getScannerController().startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera on every pause; onResume starts the preview again when permission is
        // held.
        this.getScannerController().releaseResources();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            // An empty array from an interrupted request counts as denial and closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startScanning();
            else finish();
        }
    }

    private final class ScannerViewProvider extends Lambda implements Function0 {
        ScannerViewProvider() {
            super(0);
        }

        @Override
        public Object invoke() {
            // A layout without scanView gives null here, which then fails the not-null checks in
            // startScanning and ScannerControllerProvider.
            return (CodeScannerView) ScanActivity.this.findViewById(R.id.scanView);
        }
    }

    private final class ScannerControllerProvider extends Lambda implements Function0 {
        ScannerControllerProvider() {
            super(0);
        }

        @Override
        public Object invoke() {
            Object value = ScanActivity.this.scannerView.getValue();
            Intrinsics.checkNotNullExpressionValue(value, "<get-scannerView>(...)");
            CodeScannerView view = (CodeScannerView) value;
            // The scanner is bound to this activity and the view from scannerView, so the first
            // getScannerController call resolves both lazies.
            return new CodeScanner(ScanActivity.this, view);
        }
    }
}
