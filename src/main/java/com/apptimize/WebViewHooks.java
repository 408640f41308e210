/*
 * Registers a web view's URL as an editable property.
 */
package com.apptimize;

import android.webkit.WebView;

/**
 * The properties of web views: the loaded URL.
 */
final class WebViewHooks {
    static final String URL = "url";

    private WebViewHooks() {
    }

    static void register(Pipeline pipeline) {
        // The URL is read with getUrl and written with loadUrl, and loadUrl is also hooked so that
        // the app loading a page re-applies the change.
        pipeline.attach(ViewBinding.of(URL, String.class, IdentityConverter.of(String.class),
                ReflectiveAccessor.create(WebView.class, String.class, URL, "getUrl", "loadUrl")))
                .bind(pipeline, "loadUrl", String.class);
    }
}
