// Stand-in for Google's AdWords com.google.ads.conversiontracking.AdWordsConversionReporter, used because Google's services can't be reached from this host.
package com.google.ads.conversiontracking;

import android.content.Context;

/** Does nothing: no conversions are reported from this host. */
public final class AdWordsConversionReporter {
    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
    }
}
