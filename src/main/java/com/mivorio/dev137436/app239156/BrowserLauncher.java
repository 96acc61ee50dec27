/*
 * Opens a URL by starting an ACTION_VIEW intent through the given context; the private constructor
 * leaves only the static method.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** Throws ActivityNotFoundException when no browser is installed. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
