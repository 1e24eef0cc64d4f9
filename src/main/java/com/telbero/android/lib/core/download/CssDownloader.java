package com.telbero.android.lib.core.download;

import com.telbero.android.lib.view.SGActivityAbstract;

import java.util.regex.Pattern;

/**
 * Requests the url(...) resources that a stylesheet names, as DocumentDownloader does for a page.
 */
public class CssDownloader extends DocumentDownloader {

    /**
     * For example, url( 'img/a.png' ) yields img/a.png; quotes and spaces around the url are
     * dropped.
     */
    private static final Pattern CSS_RESOURCES = Pattern.compile("url\\(\\s*['\"]?([^'\")]+)['\"]?\\s*\\)");

    public CssDownloader(SGActivityAbstract activity) {
        super(activity);
    }

    public void downloadCss(String content, String url, String identifier, String title, long ttl) {
        download(CSS_RESOURCES, content, url, identifier, title, ttl);
    }
}
