/*
 * Rewrites an absolute URL into one spelling so that equal addresses compare equal as strings.
 * Anything URI cannot parse, or anything without a scheme or host, comes back unchanged.
 */
package com.telbero.android.lib.core.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Spells an address one way: lower-case scheme and host, no default port or fragment, dot segments resolved. */
public final class UrlNormalizer {

    private UrlNormalizer() {
    }

    public static String normalize(String url) {
        try {
            // trim drops surrounding spaces that URI would reject; normalize removes "." and ".."
            // segments.
            URI uri = new URI(url.trim()).normalize();
            if (uri.getScheme() == null || uri.getHost() == null) {
                return url;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            boolean defaultPort = (port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"));
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (port == -1 || defaultPort ? "" : ":" + port) + path
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException e) {
            return url;
        }
    }
}
