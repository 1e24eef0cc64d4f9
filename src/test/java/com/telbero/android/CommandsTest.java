/*
 * Checks how the request manager batches commands against the test server standIn. Commands posted
 * together go out as one batch. A command posted while a batch awaits its answer goes in the next
 * batch. A failed batch does not block later ones. With synchronized calls off, each command goes
 * alone. standIn.received() lists each batch as one line of command names and params.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wallet.Address;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.view.custom.dialog.ServerConfigDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CommandsTest extends StandInTestBase {

    private CoreApi api;
    private String url;
    private final Answers answers = new Answers();

    @Before
    public void start() {
        api = startApp();
        url = standIn.apiUrl();
    }

    @Test
    public void pushTokenIsSentUnlessBlank() {
        // The blank token is expected to be dropped, so only token-1 arrives.
        api.postSetPushToken(answers, url, " ");
        api.postSetPushToken(answers, url, "token-1");
        waitFor(() -> standIn.batches.size() == 1);
        assertEquals("batch: setPushToken{\"pushToken\":\"token-1\"}\n", standIn.received());
    }

    @Test
    public void locationAndItsServiceStatusAreSent() {
        // Both commands are posted before the looper runs, so they share one batch in posting
        // order.
        api.postSetLocation(answers, url, true, 52.5, 13.25, 10.5f);
        api.postLocationServiceStatus(answers, url, false);
        waitFor(() -> standIn.batches.size() == 1);
        // 10.5f arrives as 10.5 because setLocation sends accuracy as a double.
        assertEquals("batch: setLocation{\"didChange\":true,\"latitude\":52.5,\"longitude\":13.25,\"accuracy\":10.5}"
                + " locationServiceStatusDidChange{\"status\":false}\n", standIn.received());
    }

    @Test
    public void walletCommandsCarryTheAddresses() {
        api.postGoogleWalletUpdate(answers, url, "tx-1", new Address("Ann", "Main St 1", "Berlin", "10115", "DE"),
                new Address("Bob", "Side St 2", "Hamburg", "20095", "DE"), new String[]{"card"}, "session-1");
        api.postGoogleWalletFullResponse(answers, url, "tx-1", "session-1", 3, 4);
        waitFor(() -> standIn.batches.size() == 1);
        assertEquals("batch: googleWalletUpdate{\"transactionId\":\"tx-1\",\"maskedWalletAddress\":{\"name\":\"Ann\","
                + "\"address1\":\"Main St 1\",\"city\":\"Berlin\",\"postalCode\":\"10115\",\"countryCode\":\"DE\"},"
                + "\"billingAddress\":{\"name\":\"Bob\",\"address1\":\"Side St 2\",\"city\":\"Hamburg\",\"postalCode\":\"20095\","
                + "\"countryCode\":\"DE\"},\"methods\":[\"card\"],\"sessionId\":\"session-1\"}"
                + " googleWalletFullWalletResponse{\"transactionId\":\"tx-1\",\"sessionId\":\"session-1\",\"userAddressId\":3,"
                + "\"instrumentId\":4}\n", standIn.received());
    }

    @Test
    public void aCommandPostedWhileABatchIsInFlightGoesInTheNextOne() {
        api.postSetPushToken(answers, url, "a");
        // the batch is sent; its answer waits on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // b arrives while a's batch is still open, so it cannot join that batch and goes out as
        // the second one.
        api.postSetPushToken(answers, url, "b");
        waitFor(() -> standIn.batches.size() == 2);
        assertEquals("batch: setPushToken{\"pushToken\":\"a\"}\nbatch: setPushToken{\"pushToken\":\"b\"}\n", standIn.received());
    }

    @Test
    public void aFailedBatchReleasesTheCommandsBehindIt() {
        // Sends the first batch to the "/down" path, which the test expects to fail.
        ServerConfigDialog.setApiServerUrl(RuntimeEnvironment.getApplication(), standIn.url() + "/down");
        api.postSetPushToken(answers, url, "lost");
        // Lets the failure reach the manager, which must then take new commands again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Restores the url so the next batch reaches the server; only "next" is expected, and the
        // lost command is not resent.
        ServerConfigDialog.setApiServerUrl(RuntimeEnvironment.getApplication(), url);
        api.postSetPushToken(answers, url, "next");
        waitFor(() -> standIn.batches.size() == 1);
        assertEquals("batch: setPushToken{\"pushToken\":\"next\"}\n", standIn.received());
    }

    @Test
    public void unsynchronizedCallsGoOneByOne() {
        // With synchronization off, each post becomes its own batch of one command.
        api.setSynchronizedApiCalls(false);
        api.postSetPushToken(answers, url, "a");
        api.postSetPushToken(answers, url, "b");
        waitFor(() -> standIn.batches.size() == 2);
        assertEquals(1, standIn.batches.get(0).length());
        assertEquals(1, standIn.batches.get(1).length());
    }
}
