// Stand-in for the code-scanner library's scanner (the library is not served by any registry).
// The camera is a device: this scanner opens none and decodes nothing by itself. It keeps the
// decode callback and the preview state; whatever decodes a code (a test) hands the zxing Result
// to that callback.
package com.budiyev.android.codescanner;

import android.content.Context;

public final class CodeScanner {
    private final CodeScannerView view;
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }
}
