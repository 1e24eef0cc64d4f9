/*
 * Checks CoreApi.requestUrl for plain files. The tests cover fetching each URL once however it is
 * spelled, which types are stored and with which TTL, and how short CSS or JavaScript is reported
 * and retried. They also cover retrying a failed download once its host answers, and cancelAll
 * dropping queued requests, the batch buffer and a held push. The Answers listener records each
 * reply as url=content, with null content for a failure.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apistandin.ApiStandIn;

import com.telbero.android.lib.controller.ValidationLogger;
import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.ResponseStore;
import com.telbero.android.lib.core.cache.store.ResponseStoreFactory;
import com.telbero.android.view.SGActivitySmartphone;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ResourcesTest extends StandInTestBase {

    private final Answers answers = new Answers();

    @Test
    public void resourcesAreFetchedOnceAndStoredByTheirType() throws Exception {
        write("theme.css", "body { background: url('pic.png'); }");
        write("pic.png", "png-bytes");
        write("app.js", "var app = {};");
        write("page.html", "<p>page</p>");
        CoreApi api = startApp();
        ResponseStore store = ResponseStoreFactory.getInstance(RuntimeEnvironment.getApplication());
        // An upper-case scheme, plus /./ in the path below, gives a second spelling of each URL
        // that is expected to resolve to the same request.
        String host = standIn.url().replace("http://", "HTTP://");

        Answers otherSpelling = new Answers();
        for (String name : new String[]{"theme.css", "app.js", "pic.png", "page.html"}) {
            api.requestUrl(answers, standIn.url() + "/" + name);
            api.requestUrl(otherSpelling, host + "/./" + name);
        }
        // Once the second spelling has four answers, a fifth request for theme.css follows, and it
        // is expected to be served without a new GET.
        waitFor(() -> otherSpelling.bytes.size() == 4);
        api.requestUrl(otherSpelling, standIn.url() + "/theme.css");

        // GETs can arrive in any order, so they are sorted before the comparison.
        List<String> gets = new ArrayList<>(standIn.gets);
        Collections.sort(gets);
        // Eight requests plus the extra theme.css request still produce only one GET per file.
        assertEquals(Arrays.asList("/app.js", "/page.html", "/pic.png", "/theme.css"), gets);
        // Both spellings receive the same replies in the same order, keyed by the first spelling's
        // URL.
        assertEquals(answers.bytes, otherSpelling.bytes.subList(0, 4));
        assertTrue(answers.bytes.contains(standIn.url() + "/theme.css=body { background: url('pic.png'); }"));
        assertTrue(answers.bytes.contains(standIn.url() + "/pic.png=png-bytes"));
        assertTrue(answers.bytes.contains(standIn.url() + "/page.html=<p>page</p>"));
        assertEquals(standIn.url() + "/theme.css=body { background: url('pic.png'); }", otherSpelling.bytes.get(4));
        assertNotNull(store.getCachedBytes(standIn.url() + "/app.js"));
        // The image is stored with the server's TTL, while the html file is fetched and answered
        // but not stored.
        assertEquals(ApiStandIn.TTL_MILLIS, store.getCachedBytes(standIn.url() + "/pic.png").ttl);
        assertNull(store.getCachedBytes(standIn.url() + "/page.html"));
    }

    @Test
    public void shortCssOrJavascriptFromTheApiHostIsReportedAndRetriedUntilGivenUp() throws Exception {
        // The files are nine and ten bytes long. The test expects the nine-byte JavaScript from
        // the API host to count as too short and the ten-byte one to pass.
        write("nine.js", "123456789");
        write("ten.js", "1234567890");
        CoreApi api = startApp();
        ValidationLogger.getInstance(RuntimeEnvironment.getApplication()).setInterfaceUrl(standIn.url() + "/applog/error");
        Answers nine = new Answers();

        api.requestUrl(nine, standIn.url() + "/nine.js");
        api.requestUrl(answers, standIn.url() + "/ten.js");
        // Four null answers and four log posts: the number of attempts the test expects before the
        // app gives up.
        waitFor(() -> nine.bytes.size() == 4 && standIn.logs.size() == 4);
        // Ten more seconds of looper time with no change in the counts shows that the retries
        // stopped.
        idle(10000);

        assertEquals(Collections.nCopies(4, standIn.url() + "/nine.js=null"), nine.bytes);
        assertEquals(Arrays.asList(standIn.url() + "/ten.js=1234567890"), answers.bytes);
        assertTrue(standIn.logs.get(0).startsWith("/applog/error "));
        assertTrue(standIn.logs.get(0).contains("nine.js") && standIn.logs.get(0).contains("app13040"));
    }

    @Test
    public void aFailedDownloadIsRetriedOnceItsServerIsBack() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the first download fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CoreApi api = startApp();
        String url = "http://127.0.0.1:" + port + "/style.css";

        api.requestUrl(answers, url);
        waitFor(() -> answers.bytes.size() == 1);
        // A server started on that port serves this test's folder, so the retry receives its
        // style.css, which the check below looks for as font-family.
        ApiStandIn back = new ApiStandIn(folder).start(port);
        try {
            waitFor(() -> answers.bytes.size() == 2);
        } finally {
            back.stop();
        }

        assertEquals(url + "=null", answers.bytes.get(0));
        assertTrue(answers.bytes.get(1).contains("font-family"));
    }

    @Test
    public void cancelAllForgetsRequestsTheBufferAndAHeldPush() {
        SGActivitySmartphone activity = Robolectric.buildActivity(SGActivitySmartphone.class).setup().get();
        CoreApi api = CoreRequestManager.getInstance(activity);

        api.requestUrl(answers, standIn.url() + "/style.css");
        // The first cancelAll drops the pending style.css request; the second drops the push
        // posted between the two calls.
        api.cancelAll();
        api.postOpenPushNotification(answers, standIn.apiUrl(), "held");
        api.cancelAll();
        api.postAppStart(answers, standIn.apiUrl(), null);
        waitFor(() -> standIn.batches.size() == 1);
        idle(500);

        assertEquals(0, answers.bytes.size());
        // The only batch holds a single command, appStart, with no openPushNotification added to
        // it.
        assertEquals(1, standIn.batches.get(0).length());
        assertTrue(standIn.received().startsWith("batch: appStart"));
    }
}
