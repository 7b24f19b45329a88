// Stand-in for the code-scanner library's preview view (the library is not served by any
// registry). The camera is a device: this view shows no preview, it only holds the scanner's
// place in the layout (a plain dark area where the preview would be) and takes clicks.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }
}
