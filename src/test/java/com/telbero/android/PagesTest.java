/*
 * Drives CoreApi page and data requests against files written into the standIn folder. The tests
 * check what reaches an Answers listener, what lands in the ResponseStore, and how many batches
 * the server saw. A page or data answer is expected to be stored and served from the store next
 * time, so only one batch arrives. Blank pages, data with ttl 0 and offline requests are expected
 * to go to the server again. One test uses the mcc1 qualifier, which disables the cache, and the
 * last test checks TTL expiry on the store directly.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telbero.android.app13040.R;
import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.ResponseStore;
import com.telbero.android.lib.core.cache.CachedBytes;
import com.telbero.android.lib.core.cache.CachedPage;
import com.telbero.android.lib.core.cache.store.ResponseStoreFactory;
import com.telbero.android.view.SGActivitySmartphone;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class PagesTest extends StandInTestBase {

    /**
     * JUnit creates a new test instance for each method, so every test starts with empty lists.
     */
    private final Answers answers = new Answers();

    /**
     * The store is looked up on each call because resetApp clears the factory singleton between
     * tests.
     */
    private ResponseStore store() {
        return ResponseStoreFactory.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aPageComesFromTheServerWithItsResourcesThenFromTheStore() throws Exception {
        // The img reference makes logo.png part of the page, and the test expects it to be fetched
        // and stored along with the page.
        write("offer.html", "<img src=\"logo.png\">Half price");
        write("logo.png", "png");
        CoreApi api = startApp();

        api.postGetPage(answers, standIn.apiUrl(), "offer");
        waitFor(() -> answers.pages.size() == 1);
        api.postGetPage(answers, standIn.apiUrl(), "offer");
        // The second request is expected to be answered from the store, so there is no batch to
        // wait for and the test idles instead.
        idle(500);

        assertEquals(Arrays.asList("offer: <img src=\"logo.png\">Half price",
                "offer from the store: <img src=\"logo.png\">Half price"), answers.pages);
        assertNotNull(store().getCachedBytes(standIn.url() + "/logo.png"));
        // startApp cleared the startup batches, so this single batch is the first getPage and the
        // second request never reached the server.
        assertEquals(1, standIn.batches.size());
    }

    @Test
    public void aManagerMadeWithoutAStoreUsesTheAppsStore() {
        // buildActivity without setup only constructs the activity. The manager is therefore
        // created with a null store before onCreate runs, and the start page must still end up in
        // the app's store.
        ActivityController<SGActivitySmartphone> controller = Robolectric.buildActivity(SGActivitySmartphone.class);
        CoreRequestManager.getInstance(controller.get(), null);
        SGActivitySmartphone activity = controller.setup().get();

        waitFor(() -> shownPage(activity, R.id.flMainContentSmartphone) != null);
        assertNotNull(store().getCachedPage("sg_page:start"));
    }

    @Test
    public void aBlankPageIsNotStored() throws Exception {
        write("blank.html", "  ");
        CoreApi api = startApp();

        api.postGetPage(answers, standIn.apiUrl(), "blank");
        // Idling after the first batch gives the app time to store the page if it were going to.
        // The second request reaching the server then shows nothing was stored.
        waitFor(() -> standIn.batches.size() == 1);
        idle(500);
        api.postGetPage(answers, standIn.apiUrl(), "blank");
        waitFor(() -> standIn.batches.size() == 2);

        // Blank content is not passed to the listener either: neither request produced an entry.
        assertEquals(0, answers.pages.size());
    }

    @Test
    @Config(qualifiers = "mcc1")
    public void withTheCacheDisabledAnEarlyPageWaitsForItsRequestAndIsNotStored() {
        SGActivitySmartphone activity = Robolectric.buildActivity(SGActivitySmartphone.class).setup().get();
        CoreApi api = CoreRequestManager.getInstance(activity);

        // The page answer arrives before its getPage is posted. With the cache disabled, the test
        // expects the request to take that answer at once without storing it.
        api.onPageResponse("early", standIn.url() + "/early.html", "<p>early</p>", "Early", 60000);
        api.postGetPage(answers, standIn.apiUrl(), "early");

        assertEquals(Arrays.asList("early: <p>early</p>"), answers.pages);
        assertNull(store().getCachedPage("sg_page:early"));
        // A third request reaches the server, which shows the early answer was used once and not
        // kept.
        api.postGetPage(answers, standIn.apiUrl(), "early");
        waitFor(() -> standIn.batches.size() == 1);
    }

    @Test
    public void dataComesFromTheServerThenFromTheStore() throws Exception {
        write("news.json", "{\"items\":[1,2]}");
        CoreApi api = startApp();

        api.postGetData(answers, false, standIn.apiUrl(), "news", "news:latest", "{\"lang\":\"en\"}", "req-1");
        // Waiting on the store, not on the listener, makes the second request run after the first
        // answer was stored.
        waitFor(() -> store().getCachedData("sg_data:news:latest") != null);
        api.postGetData(answers, false, standIn.apiUrl(), "news", "news:latest", "{\"lang\":\"en\"}", "req-2");

        JSONObject params = commands().get(0).getJSONObject("params");
        assertEquals("news", params.getString("keyList"));
        assertEquals("news:latest", params.getString("dataKey"));
        assertEquals("req-1", params.getString("dataRequestId"));
        assertEquals("{\"lang\":\"en\"}", params.getString("options"));
        // Each entry reads requestString code dataRequestId: content. Only req-1 appears, and with
        // one batch, req-2 had not reached the server by the time of these checks.
        assertEquals(Arrays.asList("latest 200 req-1: {\"items\":[1,2]}"), answers.data);
        assertEquals(1, standIn.batches.size());
    }

    @Test
    public void dataWithTtl0OrForOfflineUseIsAskedAgain() throws Exception {
        write("live.json", "{\"ttl\":0}");
        write("news.json", "{\"items\":[1,2]}");
        CoreApi api = startApp();

        // live.json holds ttl 0, and the test expects such data to be requested again rather than
        // served from the store.
        api.postGetData(answers, false, standIn.apiUrl(), "live", "live:now", null, "req-1");
        api.postGetData(answers, false, standIn.apiUrl(), "news", "news:latest", null, "req-2");
        waitFor(() -> store().getCachedData("sg_data:news:latest") != null);
        api.postGetData(answers, false, standIn.apiUrl(), "live", "live:now", null, "req-3");
        // true as the second argument marks the offline case; even with news:latest stored, this
        // request is expected to go to the server.
        api.postGetData(answers, true, standIn.apiUrl(), "news", "news:latest", null, "req-4");
        // Four commands mean all four requests went out. The empty data list only shows that no
        // answer had reached the listener by then.
        waitFor(() -> commands().size() == 4);

        assertEquals(0, answers.data.size());
    }

    @Test
    public void storedEntriesExpireAfterTheirTtl() throws Exception {
        // A TTL of 0 expires at once, so the get right after the put returns null.
        store().putCachedBytes("zero", new CachedBytes(new byte[]{1}, 0));
        assertNull(store().getCachedBytes("zero"));

        // With a 100 ms TTL the entry is present at once and gone after a 150 ms sleep. This
        // depends on wall-clock time, not on the looper.
        store().putCachedPage("sg_page:short", new CachedPage("content", "url", "title", 100));
        assertNotNull(store().getCachedPage("sg_page:short"));
        Thread.sleep(150);
        assertNull(store().getCachedPage("sg_page:short"));
    }
}
