/*
 * Contract of the request manager. In this code ApiDispatcher posts commands through it and
 * forwards page and data entries to it. DocumentDownloader requests resources and reports finished
 * documents, RetryHandler and RetryTimer repeat requests, and LifecycleTracker cancels everything.
 * Each post method takes the listener for its answer and the API url.
 */
package com.telbero.android.lib.core.api;

import com.google.android.gms.wallet.Address;
import com.telbero.android.lib.core.RunningRequest;

import java.util.Collection;

import org.json.JSONObject;

/** The request manager: commands to the API server, resource downloads and their answers. */
public interface CoreApi {

    void setSynchronizedApiCalls(boolean enableSynchronizedApiCalls);

    /**
     * DocumentDownloader calls this once per resource url with itself as the callback and does not
     * use the returned string.
     */
    String requestUrl(ResponseListener callback, String url);

    void postGetPage(ResponseListener callback, String url, String pageId);

    void postGetData(ResponseListener onRequestFinishedListener, boolean cacheForOfflineUse, String url,
                     String keyList, String dataKey, String options, String dataRequestId);

    /**
     * ApiDispatcher passes the fields of a getPage entry here, with null for a missing string and
     * 0 for a missing ttl.
     */
    void onPageResponse(String pageId, String url, String response, String title, long ttl);

    /**
     * ApiDispatcher passes the fields of a dataRequest entry here; a missing code arrives as 0.
     */
    void onDataResponse(int code, String keyList, String dataKey, String requestMessage,
                        String responseMessage, String dataRequestId, long ttl);

    /**
     * Called by DocumentDownloader once every resource it requested has answered.
     */
    void onDocumentParsingFinished(String url, String response, String identifier, String title, long ttl);

    void onStringResponse(String requestId, String response, long ttl, ContentType contentType);

    void onJsonResponse(String identifier, JSONObject response, long ttl);

    void onImageResponse(String requestId, byte[] responseBytes, long ttl);

    void onError(String requestId, int code, String msg);

    /**
     * RetryHandler passes the attempt number times 1000 ms, and RetryTimer passes 0 once its delay
     * has run out.
     */
    void retryRequest(RunningRequest runningRequest, int delayMillis);

    void retryRequests(Collection<RunningRequest> runningRequests, int timeInterval);

    /**
     * LifecycleTracker calls this when the tracked activity is destroyed.
     */
    void cancelAll();

    /**
     * ApiDispatcher passes the launching intent's data as initialUrl, which may be null.
     */
    void postAppStart(ResponseListener callback, String url, String initialUrl);

    void postSetPushToken(ResponseListener callback, String url, String pushToken);

    /**
     * ApiDispatcher passes the opened notification's id as pushData.
     */
    void postOpenPushNotification(ResponseListener callback, String url, String pushData);

    void postSetLocation(ResponseListener callback, String url, boolean didChange, double latitude,
                         double longitude, float accuracy);

    void postLocationServiceStatus(ResponseListener callback, String url, boolean status);

    void postGoogleWalletUpdate(ResponseListener callback, String url, String transactionId,
                                Address updatedMaskedWallet, Address billingAddress, String[] methods,
                                String sessionId);

    void postGoogleWalletFullResponse(ResponseListener callback, String url, String transactionId,
                                      String sessionId, int userAddressId, int instrumentId);
}
