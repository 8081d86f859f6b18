/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: the provider's parsing of
 * a file chooser's result (WebViewFactory has no provider there). On RESULT_OK the picked file's
 * uri; otherwise, or with no uri, null. Registered in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        // Only data.getData() is read here; Chromium's parsing also returns the several files a
        // ClipData result holds.
        return resultCode == Activity.RESULT_OK && uri != null ? new Uri[] {uri} : null;
    }
}
