/*
 * ResponseListener that loads the resources a document names and reports the document once they
 * have all answered. It scans the text with a pattern: quoted src and href values for HTML, or a
 * pattern supplied by a subclass. Each match is resolved to an absolute http(s) url, and each url
 * not already pending is requested once. Every byte answer removes its id from the pending set.
 * When the set is empty after the requests went out, onDocumentParsingFinished is called. Each
 * download overwrites the document fields, so an instance reports only its latest document.
 */
package com.telbero.android.lib.core.download;

import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.ResponseListener;
import com.telbero.android.lib.core.util.UrlNormalizer;
import com.telbero.android.lib.view.SGActivityAbstract;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Requests the resources that a document names, then reports the document to onDocumentParsingFinished. */
public class DocumentDownloader implements ResponseListener {

    /**
     * Group 1 is the quoted value, matched without regard to case; for example, SRC='a.png' yields
     * a.png.
     */
    private static final Pattern HTML_RESOURCES =
            Pattern.compile("(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final SGActivityAbstract activity;
    /**
     * Holds normalized urls still awaiting an answer, including any left over from an earlier
     * download.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Set only after the request loop, so answers that arrive during the loop cannot report the
     * document early.
     */
    private boolean requested;
    private String identifier;
    private String content;
    private String url;
    private String title;
    private long ttl;

    public DocumentDownloader(SGActivityAbstract activity) {
        this.activity = activity;
    }

    public void downloadDocument(String content, String url, String pageId, String title, long ttl) {
        download(HTML_RESOURCES, content, url, pageId, title, ttl);
    }

    final void download(Pattern resources, String content, String url, String identifier, String title, long ttl) {
        this.content = content;
        this.url = url;
        this.identifier = identifier;
        this.title = title;
        this.ttl = ttl;
        List<String> urls = new ArrayList<>();
        // content must not be null, because Pattern.matcher throws on null.
        Matcher matcher = resources.matcher(content);
        while (matcher.find()) {
            // Spaces inside the quotes are trimmed before resolving.
            String resourceUrl = resolve(matcher.group(1).trim());
            // Duplicates are detected by their normalized form, but the request itself uses the
            // resolved url as it is.
            if (resourceUrl != null && pending.add(UrlNormalizer.normalize(resourceUrl))) {
                urls.add(resourceUrl);
            }
        }
        CoreApi api = CoreRequestManager.getInstance(activity);
        for (String resourceUrl : urls) {
            api.requestUrl(this, resourceUrl);
        }
        // With no new resources, pending may already be empty, and then the document is reported
        // at once.
        requested = true;
        finishWhenAnswered();
    }

    /** @return the absolute http(s) url of a reference, or null for any other */
    private String resolve(String reference) {
        try {
            URI resolved = url == null ? new URI(reference) : new URI(url).resolve(reference);
            // References such as data:, mailto: or a relative one with no base have a non-http
            // scheme or none, so they are skipped.
            return resolved.getScheme() != null && resolved.getScheme().startsWith("http") ? resolved.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void finishWhenAnswered() {
        if (requested && pending.isEmpty()) {
            // Cleared before reporting, so further answers cannot report the same document twice.
            requested = false;
            CoreRequestManager.getInstance(activity).onDocumentParsingFinished(identifier, content, url, title, ttl);
        }
    }

    @Override
    public void onBytesResponse(String id, byte[] bytes, long ttl) {
        // A failed download with null bytes still counts as answered; ids that are not pending
        // leave the set unchanged.
        pending.remove(id);
        finishWhenAnswered();
    }

    @Override
    public void onPageResponse(String pageId, String url, String content, boolean fromCache) {
    }

    @Override
    public void onDataResponse(String requestString, int code, String content, String dataRequestId) {
    }
}
