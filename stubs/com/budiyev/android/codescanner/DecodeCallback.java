// Stand-in for the code-scanner library's decode callback (the library is not served by any
// registry). Only the member the app implements: the scanner hands each decoded code to it.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
