/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: the entry point through
 * which androidx.webkit reaches the provider's support-library glue. It offers one feature,
 * ALGORITHMIC_DARKENING, and converts WebSettings to a handler that keeps the darkening flag.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;
import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private static final Map<WebSettings, Boolean> DARKENING = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler converter = (proxy, method, args) -> {
            if (!method.getName().equals("convertSettings")) throw new UnsupportedOperationException(method.getName());
            return settingsHandler((WebSettings) args[0]);
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                // A device provider reports many features; here androidx.webkit finds every
                // feature but this one unsupported.
                case "getSupportedFeatures": return new String[] {"ALGORITHMIC_DARKENING"};
                case "getWebkitToCompatConverter": return converter;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler settingsHandler(WebSettings settings) {
        return (proxy, method, args) -> {
            synchronized (DARKENING) {
                switch (method.getName()) {
                    // The flag is only stored and read back; nothing renders darkened as on a
                    // device.
                    case "setAlgorithmicDarkeningAllowed": DARKENING.put(settings, (Boolean) args[0]); return null;
                    case "isAlgorithmicDarkeningAllowed": return DARKENING.getOrDefault(settings, false);
                    default: throw new UnsupportedOperationException(method.getName());
                }
            }
        };
    }
}
