/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: a ShadowWebView that
 * hands androidx.webkit the class loader holding SupportLibReflectionUtil (Robolectric answers
 * null). Registered in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // The loader returned is the test class path's own, not a separate provider package's.
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
