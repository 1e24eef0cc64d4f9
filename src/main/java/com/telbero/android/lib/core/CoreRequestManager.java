package com.telbero.android.lib.core;

import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.wallet.Address;
import com.telbero.android.lib.controller.ApiDispatcher;
import com.telbero.android.lib.controller.LifecycleTracker;
import com.telbero.android.lib.controller.PushTracker;
import com.telbero.android.lib.controller.ValidationLogger;
import com.telbero.android.lib.core.api.ContentType;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.ResponseListener;
import com.telbero.android.lib.core.api.ResponseStore;
import com.telbero.android.lib.core.api.VolleyRequestHandle;
import com.telbero.android.lib.core.cache.CachedBytes;
import com.telbero.android.lib.core.cache.CachedData;
import com.telbero.android.lib.core.cache.CachedDeviceId;
import com.telbero.android.lib.core.cache.CachedPage;
import com.telbero.android.lib.core.cache.store.ResponseStoreFactory;
import com.telbero.android.lib.core.download.CssDownloader;
import com.telbero.android.lib.core.download.DocumentDownloader;
import com.telbero.android.lib.core.network.volley.command.CommandQueue;
import com.telbero.android.lib.core.network.volley.command.JsonRequestCommand;
import com.telbero.android.lib.core.network.volley.request.VolleyJsonRequest;
import com.telbero.android.lib.core.network.volley.request.VolleyQueue;
import com.telbero.android.lib.core.network.volley.request.VolleyStringRequest;
import com.telbero.android.lib.core.util.UrlNormalizer;
import com.telbero.android.lib.model.commands.server.SGCommandsJson;
import com.telbero.android.lib.model.commands.server.SGappStart;
import com.telbero.android.lib.model.commands.server.SGdataRequest;
import com.telbero.android.lib.model.commands.server.SGgetPage;
import com.telbero.android.lib.model.commands.server.SGgoogleWalletFullWalletResponse;
import com.telbero.android.lib.model.commands.server.SGgoogleWalletUpdate;
import com.telbero.android.lib.model.commands.server.SGlocationServiceStatusDidChange;
import com.telbero.android.lib.model.commands.server.SGopenPushNotification;
import com.telbero.android.lib.model.commands.server.SGsetLocation;
import com.telbero.android.lib.model.commands.server.SGsetPushToken;
import com.telbero.android.lib.view.SGActivityAbstract;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CoreRequestManager implements CoreApi {

    String logTag = this.getClass().getSimpleName();

    /**
     * Singleton instance
     *
     */
    private static volatile CoreApi instance;


    static SGActivityAbstract activity;


    /**
     * static counter for batch-requests
     *
     */
    private static int requestCounter = 1;


    private boolean batchingEnabled = true;


    /**
     * synchronizedApiCall handle if multiple calls are send at the same time,
     * to the api-layer.
     *
     */
    private boolean synchronizedApiCalls = true;

    SGCommandsJson commandBuffer = null;
    boolean bufferPending = false;
    private CountDownTimer bufferTimer = null;

    private boolean pushNotificationPending = false;
    private SGopenPushNotification pendingPushNotification;

    private boolean appStarted = false;

    private static int bufferThreshold = 200;

    /**
     * store instance
     * stored requests & bytes
     *
     */
    private ResponseStore responseStore;

    /**
     *
     * all runningRequests will be stored here
     * running requests until downloaded or an error occurred.
     */
    private Map<String, RunningRequest> runningRequests;

    /**
     *
     * request queue which runs all volleyRequests
     */
    private VolleyQueue volleyQueue;

    private RetryHandler retryHandler;

    private ContentValidator contentValidator;

    /**
     * all page requests are stored here
     * running requests until downloaded or an error occurred.
     */
    private Map<String, RunningRequest> pageRequests;

    /**
     * queue
     */
    private CommandQueue commandQueue;

    /**
     * private construct because of singleton pattern
     *
     */
    private CoreRequestManager(ResponseStore responseStore) {
        if (responseStore == null) {
            this.responseStore = ResponseStoreFactory.getInstance(activity);
        } else {
            this.responseStore = responseStore;
        }

        runningRequests = Collections.synchronizedMap(new HashMap<String, RunningRequest>());
        volleyQueue = VolleyQueue.getInstance(activity);
        retryHandler = RetryHandler.getInstance(activity);
        contentValidator = ContentValidator.getInstance(activity);
        pageRequests = Collections.synchronizedMap(new HashMap<String, RunningRequest>());
        commandQueue = CommandQueue.getInstance(activity);
    }

    /**
     * returns singleton instance
     *
     * @param activity the current instance of {@link SGActivityAbstract}.
     * @return the singleton instance.
     */
    public static synchronized CoreApi getInstance(SGActivityAbstract activity) {
        return CoreRequestManager.getInstance(activity,
                ResponseStoreFactory.getInstance(activity));
    }

    /**
     * returns singleton instance
     *
     * @param activity the current instance of {@link SGActivityAbstract}.
     * @param responseStore the store used by a newly created instance.
     * @return the singleton instance.
     */
    public static CoreApi getInstance(SGActivityAbstract activity,
                                              ResponseStore responseStore) {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read.
        CoreApi result = instance;

        // Updates the shared activity and warms up the helper singletons on every call, even when
        // the instance already exists, so later calls work against the most recent activity.
        if (activity != null) {
            CoreRequestManager.activity = activity;

            ResponseStoreFactory.getInstance(activity);

            LifecycleTracker.getInstance(activity);

            VolleyQueue.getInstance(activity);

            RetryHandler.getInstance(activity);

            ContentValidator.getInstance(activity);

            CommandQueue.getInstance(activity);
        }

        // The responseStore argument is used only when the instance is first created; on later
        // calls it has no effect.
        if (result == null) {
            synchronized (CoreRequestManager.class) {
                result = instance;
                if (result == null) {
                    // Double-checked locking: the volatile field plus the second read inside the
                    // lock make sure only one instance is ever built, even when several threads
                    // pass the first null check together.
                    instance = result = new CoreRequestManager(responseStore);
                }
            }
        }

        return result;
    }

    private static boolean isActivityFinishing() {
        return CoreRequestManager.activity != null && CoreRequestManager.activity.isFinishing();
    }

    /**
     *
     * @param enableSynchronizedApiCalls
     */
    @Override
    public final void setSynchronizedApiCalls(
            final boolean enableSynchronizedApiCalls) {
        Log.d(logTag, "enableSynchronizedApiCalls: " + enableSynchronizedApiCalls);
        synchronizedApiCalls = enableSynchronizedApiCalls;
    }

    @Override
    public final String requestUrl(final ResponseListener callback,
                                   final String pUrl) {
        String identifier = null;
        if (callback != null && pUrl != null) {

            Log.d(logTag, "call requestUrl with url: '" + pUrl + "'");

            // get valid url
            // The normalized url is used both as cache key and as request id, so two spellings of
            // the same address share one cache entry and one download.
            String url = UrlNormalizer.normalize(pUrl);
            identifier = url;

            // identify url
            CachedBytes cachedBytes = responseStore.getCachedBytes(url);// 1. check in repository
            if (cachedBytes != null) {
                callback.onBytesResponse(url, cachedBytes.bytes, cachedBytes.ttl);

            } else {
                RunningRequest runningRequest = runningRequests.get(url);// 2. check if already running.
                if (runningRequest != null) {
                    // The running request fans its result out to every listener it holds, so
                    // joining here avoids a second network call.
                    runningRequest.addListener(callback);
                } else {
                    handleRequest(url, callback, pUrl, null);
                }
            }

        } else {
            Log.w(logTag, "can not perform handleRequest() => 'onRequestFinishedListener' or 'url' is null.");
        }

        return identifier;
    }

    /**
     * adds the given command's sgCommandRequestString to the current buffer.
     *
     * @param sgCommandRequestString
     *            the json-sgCommandRequestString of the sgCommand.
     * @return the identifier of the request-object.
     */
    private String addBufferedCommand(final ResponseListener listener,
                                      final String url, final JSONObject sgCommandRequestString) {

        // generate internal identifier
        String identifier = String.valueOf(requestCounter++);

        if (synchronizedApiCalls) {// default case

            if (sgCommandRequestString != null) {

                if (commandBuffer == null) {
                    commandBuffer = new SGCommandsJson(activity);
                }

                commandBuffer.addSGCommand(sgCommandRequestString);
                // Listener, url and identifier are overwritten for every added command, so the
                // flushed batch carries the values of the last command added.
                commandBuffer.setOnRequestFinishedListener(listener);
                commandBuffer.setUrl(url);
                commandBuffer.setIdentifier(identifier);
                prepareBufferedRequest();

            } else {
                Log.w(logTag, "addBufferedSGCommandRequest(), can not add 'sgCommandRequestString' is null.");
            }

            // In buffered mode the caller gets null instead of an id, because the request is
            // identified only when the buffer is flushed.
            identifier = null;

        } else { // synchronized calls disabled
            // With synchronized calls disabled, every command gets its own fresh buffer and is
            // sent at once instead of waiting for a timer.
            commandBuffer = new SGCommandsJson(activity);
            commandBuffer.addSGCommand(sgCommandRequestString);
            identifier = handleRequest(identifier, listener, url, commandBuffer);
        }

        return identifier;
    }

    /**
     * Starts a timer for the collected buffer if none is running and no
     * request is pending; the buffered call is sent when the timer finishes.
     *
     */
    private void prepareBufferedRequest() {

        if (commandBuffer != null && !commandBuffer.isEmpty()) {

            // While a batched request is pending, no new timer starts; the buffer keeps growing
            // and is flushed after the response releases it through resetBuffer().
            if (!bufferPending) {

                // A non-null timer means a flush is already scheduled for the current buffer, so
                // this command simply rides along with it.
                if (bufferTimer == null) { // create a new Request
                    // Count-down length and tick interval are both bufferThreshold-based, so with
                    // a threshold of 200 the timer runs 200 ms and ticks at most once; commands
                    // added during that window join the same batch.
                    bufferTimer = new BufferTimer(this, bufferThreshold, bufferThreshold + 1);
                    bufferTimer.start();
                } else {
                    Log.d(logTag, "timer is already created/preparing a new request, the current buffer size is: "
                            + commandBuffer.getCommandListLength());
                }

            } else { // pending request
                Log.w(logTag, "has to be wait/there is already a pending json request, the current buffer size is: "
                        + commandBuffer.getCommandListLength());
            }

        } else {
            Log.w(logTag, "prepareNewBufferedSGCommandRequest/no request available in buffer.");
        }
    }

    /**
     * Resets the values needed for json-requests buffer-mechanism to allow new
     * requests to be collected.
     *
     */
    private void resetBuffer() {
        // Only the buffered mode uses these flags; in unbuffered mode there is nothing to release.
        if (synchronizedApiCalls) {
            bufferPending = false;
            bufferTimer = null;
        }
    }

    /**
     * executes the pageRequest.
     *
     * @param callback
     * @param url
     * @param pageId
     */
    @Override
    public final void postGetPage(final ResponseListener callback,
                                  final String url, final String pageId) {

        if (!CoreRequestManager.isActivityFinishing() && pageId != null && pageId.trim().length() > 0) {
            String identifer = "sg_page:" + pageId;

            // With the cache disabled, a page response can arrive before anyone asks for it;
            // onPageResponse then parks the content in pageRequests, and this branch hands it out
            // and removes the entry.
            if (activity.isCacheDisabled()) {
                RunningRequest runningRequest = pageRequests.get(identifer);
                if (runningRequest != null) {
                    // check if there are the needed bytes. (it is possible that the content
                    // is already sent, but not adapted)
                    if (runningRequest.getPageContent() == null) {
                        // not cached, so add this listener to this running request and wait.
                        runningRequest.addListener(callback);
                    } else {
                        // is a request, remove and notify listener.
                        pageRequests.remove(identifer);
                        callback.onPageResponse(pageId, url, runningRequest.getPageContent(), false);
                    }
                } else {
                    createGetPageRequest(callback, url, pageId);
                }
            } else {
                // check in btw. the store if this page is already available in the database
                // and should download the document again
                CachedPage pageContainer = responseStore.getCachedPage(identifer);
                // Cached pages are served straight from the store, and true marks the answer as
                // coming from the cache.
                if (pageContainer != null) {
                    callback.onPageResponse(pageId, pageContainer.url,
                            pageContainer.content, true);
                } else {
                    // no in the store, create a new request.
                    boolean requestRunning = false;
                    if (identifer != null) {
                        requestRunning = pageRequests.containsKey(identifer);
                    }

                    // Only the first caller for a pageId starts a request; later callers are added
                    // as listeners to the running one.
                    if (!requestRunning) { // create a new request
                        createGetPageRequest(callback, url, pageId);
                    } else {
                        Log.d(logTag, "postGetPage => a postGetPage request with the idendifier: '" + identifer + "' is in progress, add onRequestFinishedListener to list.");
                        RunningRequest runningRequest = pageRequests.get(identifer);
                        runningRequest.addListener(callback);
                    }
                }
            }
        }
    }

    /**
     * Post getData request.
     *
     * @param onRequestFinishedListener
     * @param dataKey
     *            in case of multiple requests with the same requestString a unique dataKey can
     *            be used, otherwise pass null.
     */
    @Override
    public final void postGetData(
            final ResponseListener onRequestFinishedListener,
            boolean cacheForOfflineUse, final String url,
            final String keyList, final String dataKey, final String options,
            final String dataRequestId) {

        String identifer = null;
        if (!CoreRequestManager.isActivityFinishing()
                && keyList != null
                && keyList.trim().length() > 0
                && dataKey != null
                && keyList.trim().length() > 0
                ) {

            // The cache is looked up only when it is enabled and the call is not an offline
            // request; otherwise a new request is always sent.
            if (!activity.isCacheDisabled() && !cacheForOfflineUse) {
                identifer = "sg_data:" + dataKey;
                // check cache if this request is already handled.
                CachedData cachedData = responseStore.getCachedData(identifer);
                if (cachedData != null) {
                    onRequestFinishedListener.onDataResponse(cachedData.requestString, cachedData.code, cachedData.content, cachedData.dataRequestId);
                    return;
                }
            }

            postDataRequest(onRequestFinishedListener, url, keyList, dataKey, dataRequestId, options);
        }
    }

    /**
     * Handle limit and store all runningRequests and call the request-methods of the objects
     *
     * @param jsonRequest
     *            the jsonRequest string.
     * @return the counterRequestId
     */
    protected final String handleRequest(String requestId,
                                          final ResponseListener callback, final String url,
                                          final JSONObject jsonRequest) {

        if (batchingEnabled) {
            if (requestId != null && callback != null && url != null) {

                // A null jsonRequest marks a plain url download, which runs as its own volley
                // request; JSON commands go into the command queue instead.
                if (jsonRequest == null) {
                    // created new runningRequest with given params
                    RunningRequest runningRequest =
                            new RunningRequest(requestId, url, jsonRequest);
                    runningRequest.addListener(callback);
                    VolleyRequestHandle volleyRequest =
                            createAndStartVolleyRequest(runningRequest);
                    runningRequest.setVolleyRequest(volleyRequest);

                    // The entry is keyed by requestId so the response callbacks can find it; for
                    // url downloads requestId is the normalized url.
                    runningRequests.put(requestId, runningRequest);
                } else {
                    JsonRequestCommand jsonRequestCommand =
                            new JsonRequestCommand(
                                    requestId,
                                    jsonRequest
                            );

                    commandQueue.enqueue(jsonRequestCommand);
                }

            } else {
                Log.w(logTag, "can not perform handleRequest() => 'missing required parameter'");
            }
        } else {
            if (requestId != null && callback != null && url != null) {
                // created new runningRequest with given params
                RunningRequest runningRequest =
                        new RunningRequest(requestId, url, jsonRequest);
                runningRequest.addListener(callback);
                VolleyRequestHandle volleyRequest =
                        createAndStartVolleyRequest(runningRequest);
                runningRequest.setVolleyRequest(volleyRequest);

                runningRequests.put(requestId, runningRequest);
            } else {
                Log.w(logTag, "can not perform handleRequest() => 'missing required parameter'");
            }
        }

        // The id passed in is returned unchanged, even when the request could not be started
        // because a parameter was missing.
        return requestId;
    }

    /**
     * onPageResponse handling.<br>
     * Passes the page content to the waiting {@link RunningRequest} or
     * starts the document parsing for it.
     *
     * @param pageId
     * @param url
     * @param response
     * @param title
     * @param ttl
     */
    @Override
    public final void onPageResponse(
            final String pageId, final String url, final String response,
            final String title, final long ttl) {

        if (pageId != null) {
            // add the identifier for the page and continue all processes with this identifier internally
            String identifer = "sg_page:" + pageId;

            // Without the cache no document parsing happens: either a waiting request is answered
            // now, or the content is stored under the page identifier until postGetPage collects
            // it.
            if (activity.isCacheDisabled()) {

                RunningRequest runningRequest = pageRequests.get(identifer);
                if (runningRequest != null) {
                    runningRequest.notifyPageResponse(pageId, url, response, false);
                    pageRequests.remove(identifer);
                } else {
                    // add the not cached request to create a empty request object.
                    runningRequest = new RunningRequest(identifer, url, null, response, null);
                    pageRequests.put(identifer, runningRequest);
                }
            } else {
                // not in btw. running requests add a new one
                if (!pageRequests.containsKey(identifer)) {
                    RunningRequest runningRequest = new RunningRequest(identifer, url, null);
                    this.pageRequests.put(identifer, runningRequest);
                }

                // An empty or blank page is not parsed; its entry is removed so a later
                // postGetPage starts a new request.
                if (response.trim().length() > 0) {
                    DocumentDownloader documentDownloader =
                            new DocumentDownloader(activity);
                    documentDownloader.downloadDocument(response, url, pageId, title, ttl);
                } else {
                    Log.w(logTag, "Content size is 0 for pageId : " + pageId);
                    // remove the current request, this request is invalid.
                    pageRequests.remove(identifer);
                }
            }
        }
    }

    /**
     * onDataResponse handling.<br>
     * Stores the received data response in the store when it has a positive ttl.
     *
     * @param code
     * @param keyList
     * @param dataKey
     * @param requestMessage
     * @param responseMessage
     * @param dataRequestId
     * @param ttl
     */
    @Override
    public final void onDataResponse(int code,
                                     final String keyList, final String dataKey,
                                     final String requestMessage,
                                     final String responseMessage,
                                     final String dataRequestId, final long ttl) {

        // check for valid parameters
        if (keyList != null && dataKey != null) {
            // extract the requestString
            String[] params = dataKey.split(":");
            String requestString = params[1];

            // A ttl of zero or less means the response must not be cached.
            if (ttl > 0) {
                // create new cached-data
                CachedData cachedData = new CachedData(requestString, code,
                        requestMessage, responseMessage, dataRequestId, ttl);
                // put this data under the key that postGetData reads it from.
                responseStore.putCachedData("sg_data:"
                        + dataKey, cachedData);
            }
        }
    }

    /**
     * creates a new {@link VolleyRequestHandle} from the given {@link RunningRequest}
     * and starts it.
     *
     * @param runningRequest
     *            the respective {@link RunningRequest} object.
     * @return the created volley request.
     */
    protected final VolleyRequestHandle createAndStartVolleyRequest(
            RunningRequest runningRequest) {

        VolleyRequestHandle volleyRequest = null;
        if (runningRequest != null) {
            String url = runningRequest.getUrl();
            String requestId = runningRequest.getIdentifier();
            JSONObject sgCommandRequestString = (JSONObject) runningRequest.getRequestData();

            // Requests without a url or an id are never queued, and the null return leaves the
            // running request without a volley handle.
            if (url != null && url.trim().length() > 0 && requestId != null
                    && requestId.trim().length() > 0) {

                // JSON commands use a 2500 ms timeout, plain url downloads 20000 ms; both start
                // with 0 retries in volley, since retries are left to the RetryHandler.
                if (sgCommandRequestString != null) {
                    // create. a JSON-request
                    volleyRequest = new VolleyJsonRequest(
                            DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, requestId, url,
                            sgCommandRequestString, this, this);
                } else {
                    // create a String-request
                    volleyRequest = new VolleyStringRequest(
                            20000, 0, requestId, url, this,
                            this);
                }

                Log.d(logTag, "createAndStartNewVolleyRequest with identifier: '" + requestId + "' and requestString: '" + sgCommandRequestString + "'");
                volleyQueue.addRequest((Request) volleyRequest);

            } else {
                Log.w(logTag, "createNewVolleyRequestByUrl(), the given 'url' is not valid.");
            }
        }

        return volleyRequest;
    }

    /**
     * Called when a parsed document is finished: caches it and notifies the
     * waiting page request or running request.
     *
     * @param identifier
     */
    @Override
    public final void onDocumentParsingFinished(String url, String response, String identifier, String title, long ttl) {
        Log.d(logTag, "Document parsing finished : " + url);

        // validate input parameters
        if (url != null && url.trim().length() > 0 && response != null) {

            // Page requests are tried first, keyed by "sg_page:" plus the given url value; if none
            // is found, the call is handled as a plain url download keyed by the url.
            RunningRequest pageRunningRequest = pageRequests.remove("sg_page:" + url);

            if (pageRunningRequest != null) {

                // A missing title is stored as an empty string so the cached page always has one.
                if (title == null) {
                    title = "";
                }

                // write pagecontainer into persistent store
                CachedPage pageContainer = new CachedPage(response, identifier, title, ttl);
                responseStore.putCachedPage("sg_page:" + url,
                        pageContainer);

                // passes an notification out with the data, that the page request was
                // successfully performed.
                pageRunningRequest.notifyPageResponse(url, identifier, response, false);

            } else {

                RunningRequest specificRunningRequest =
                        runningRequests.remove(url);

                if (specificRunningRequest != null) {
                    // The String is cached as bytes in the platform default charset.
                    CachedBytes container =
                            new CachedBytes(response.getBytes(), ttl);
                    // cache response bytes
                    responseStore.putCachedBytes(url, container);
                    specificRunningRequest
                            .notifyResponse(url, response, ttl);
                }
            }
        } else {
            Log.w(logTag, "onRequestFinished()/the given 'params' are not valid.");
        }
    }

    @Override
    public final void onStringResponse(String requestId, String response,
                                       long ttl, final ContentType contentType) {

        // validate input parameters
        if (requestId != null && requestId.trim().length() > 0) {

            RunningRequest runningRequest = runningRequests.get(requestId);

            if (runningRequest != null) {

                Log.d(logTag, "sg_onResponse/string => with ressource: '" + runningRequest.getUrl() + " and ttl: '" + ttl + "' and responseTime: '" + runningRequest.getResponseTime() + " ms'");

                // Only CSS and JavaScript are checked and cached here; every other content type is
                // passed on uncached.
                if (contentType == ContentType.SG_STRING_CONTENT_TYPE_CSS
                    || contentType == ContentType.SG_STRING_CONTENT_TYPE_JAVASCRIPT) {
                    // content of a checked url is invalid when it is missing or shorter than 10 characters
                    String resourceUrl = runningRequest.getUrl();
                    // For urls that need validation, content under 10 characters counts as
                    // invalid, e.g. a 9-character body is rejected and a 10-character body is
                    // accepted.
                    boolean invalidContent = resourceUrl != null
                            && SGActivityAbstract.requiresContentValidation(resourceUrl)
                            && (response == null || response.length() < 10);
                    if (!invalidContent) {
                        // Valid content ends any pending retry before it is processed.
                        retryHandler.removeRequest(runningRequest);
                        // cache response bytes only if it something was returned.
                        if (contentType == ContentType.SG_STRING_CONTENT_TYPE_CSS) {

                            Log.d(logTag, "parse css-document: '" + runningRequest.getUrl() + "'");
                            CssDownloader cssDownloader = new CssDownloader(activity);
                            // CSS is handed to the CssDownloader and stays in runningRequests; its
                            // listeners are notified later through onDocumentParsingFinished,
                            // which looks the entry up by url.
                            cssDownloader.downloadCss(response, runningRequest.getUrl(), runningRequest.getIdentifier(), null, ttl);

                        } else {
                            Log.d(logTag, "cache document: '" + runningRequest.getUrl() + "' with ttl: '" + ttl + "'");
                            CachedBytes container = new CachedBytes(response.getBytes(), ttl);
                            responseStore.putCachedBytes(requestId, container);
                            runningRequests.remove(requestId);

                            runningRequest.notifyResponse(requestId, response, ttl);
                        }
                    } else {
                        // Invalid content is treated as an error with status 200, so the
                        // RetryHandler decides whether to download it again.
                        handleError(requestId, 200, "validateCSSorJavascriptContent()_error", runningRequest);
                        ValidationLogger.logValidationError(logTag, "validation error with css/js file on url: ", "'" + runningRequest.getUrl() + "' with responseData: '" + response + "'");

                    }
                } else {
                    Log.w(logTag, "do not cache other ressource: '" + runningRequest.getUrl() + "' with ttl: '" + ttl + "' and contentType: '" + contentType + "'");
                    retryHandler.removeRequest(runningRequest);
                    runningRequests.remove(requestId);

                    runningRequest.notifyResponse(requestId, response, ttl);
                }

            } else {
                Log.w(logTag, "sg_onResponse/string => no entry found for the given identifier: '" + requestId + "'");
            }
        } else {
            Log.w(logTag, "sg_onResponse/string => identifier is invalid.");
        }
    }

    /**
     * Notifies the according listener about a received JSON-response(success).
     *
     * @param identifier
     *            The encoded identifier.
     * @param response
     *            the response-json to notify.
     * @param ttl
     *            the 'time-to-live' in milliseconds of the response.
     */
    @Override
    public final void onJsonResponse(String identifier, JSONObject response, long ttl) {

        if (batchingEnabled) {
            // for batching, valid or not, release while-requests to true..
            resetBuffer();

            // Only responses that arrived are forwarded to the ApiDispatcher; a null response
            // still releases the buffer through the reset above.
            if (response != null) {

                // notify ApiDispatcher about received json-apiCall-response.
                ApiDispatcher.getInstance(activity)
                        .dispatchResponse(identifier, response, ttl);
            }

            // The commands that waited behind this batch go out in the next one.
            if (synchronizedApiCalls && commandBuffer != null && !commandBuffer.isEmpty()) {
                prepareBufferedRequest();
            }
        } else {
            // for re-sending, valid or not, release while-requests to true..
            resetBuffer();

            // validate input parameters
            if (
                    identifier != null
                            && identifier.trim().length() > 0
                            && response != null) {

                RunningRequest runningRequest =
                        runningRequests.get(identifier);

                if (runningRequest != null) {

                    boolean isValidJsonResponse =
                            ContentValidator.validateJsonContent(response);

                    // A response that fails validation is not delivered; it goes through the error
                    // path, which may retry it.
                    if (isValidJsonResponse) {

                        Log.d(logTag, "sg_onResponse/json => with requestId: '" + identifier + "' and requestString: '" + runningRequest.getRequestData() + "' and responseTime: '" + runningRequest.getResponseTime() + " ms'");

                        // The entry is removed before listeners are notified, so a listener that
                        // asks for the same id again starts a new request instead of joining the
                        // finished one.
                        runningRequests.remove(identifier);
                        retryHandler.removeRequest(runningRequest);

                        runningRequest
                                .notifyResponse(identifier, response, ttl);

                        // In buffered mode the next batch is prepared once this response is
                        // handled, so commands that queued up during the request are sent.
                        if (synchronizedApiCalls) {
                            // call next buffered request
                            if (commandBuffer != null && !commandBuffer.isEmpty()) {
                                prepareBufferedRequest();
                            }
                        }
                    } else {
                        handleError(identifier, 200, "validateJsonContent()_error", runningRequest);
                        ValidationLogger.logValidationError(logTag, "jsonError on apiCall with url: ", runningRequest.getUrl() + " and responseData: '" + response + "' and requestString: '" + runningRequest.getRequestData() + "'");

                    }

                } else {
                    Log.w(logTag, "sg_onResponse/json => no entry found for the given identifier: '" + identifier + "'");
                }
            } else {
                Log.w(logTag, "sg_onResponse/json => identifier is invalid.");
            }
        }
    }

    /**
     * Image-response-handling.
     *
     * @param requestId
     * @param responseBytes
     * @param ttl
     */
    @Override
    public final void onImageResponse(String requestId, byte[] responseBytes,
                                      long ttl) {
        // validate input parameters
        if (requestId != null && requestId.trim().length() > 0 && responseBytes != null) {

            RunningRequest runningRequest = runningRequests.get(requestId);

            if (runningRequest != null) {

                Log.d(logTag, "sg_onResponse/image => with ressource: '" + runningRequest.getUrl() + " and ttl: '" + ttl + "' and responseTime: '" + runningRequest.getResponseTime() + " ms'");

                // Removal comes before caching and notification, as in the other response
                // handlers.
                runningRequests.remove(requestId);
                retryHandler.removeRequest(runningRequest);

                // cache response bytes
                CachedBytes container = new CachedBytes(
                        responseBytes, ttl);
                responseStore.putCachedBytes(requestId,
                        container);

                // notify callback about success
                runningRequest.notifyResponse(requestId,
                        responseBytes, ttl);

            } else {
                Log.w(logTag, "sg_onResponse/image => no entry found for the given identifier: '" + requestId + "'");
            }
        } else {
            Log.w(logTag, "sg_onResponse/image => identifier is invalid.");
        }
    }

    /**
     * This is the generic error handler.<br>
     * It looks up the running request for the given identifier and forwards
     * the error to {@link #handleError}.
     *
     * @param requestId
     * @param code
     * @param msg
     */
    @Override
    public final void onError(String requestId,
                              int code, String msg) {

        RunningRequest runningRequest =
                runningRequests.get(requestId);
        handleError(requestId, code, msg, runningRequest);
    }

    /**
     * Handles error responses.
     *
     * @param identifier
     * @param httpStatusCode
     * @param errorMsg
     * @param runningRequest
     */
    private void handleError(String identifier,
                              int httpStatusCode, String errorMsg,
                              RunningRequest runningRequest) {

        Log.d(logTag, "handleError() with identifier: '" + identifier + "' and httpStatusCode: '" + httpStatusCode + "' and errorMessage: '" + errorMsg + "'");

        if (runningRequest != null) {

            // A failed batch releases the buffer first, so later commands are not blocked behind
            // the failed one.
            if (runningRequest.isBufferedRequest()) {
                // release the buffer for a buffered request.
                resetBuffer();
            }

            // check if a retry can and should be started.
            boolean retryingRequest = retryHandler.shouldRetry(
                    httpStatusCode, runningRequest, System.currentTimeMillis());

            // While a retry is planned, the entry stays in runningRequests so the retried response
            // can still find it.
            if (!retryingRequest) {

                Log.d(logTag, "handleError/no auto retry => remove request with identifier: " + identifier);

                runningRequests.remove(identifier);
                if (identifier != null && identifier.startsWith("sg_page:")) {
                    pageRequests.remove(identifier);
                }
            }

            // Listeners are always notified with a null response and a ttl of 0, whether or not a
            // retry follows.
            runningRequest.notifyResponse(identifier, null, 0L);

            Log.e(logTag, "got httpStatusCode: '" + httpStatusCode + "' on url: '" + runningRequest.getUrl() + "'");
        } else {
            Log.w(logTag, "handleError(), no runningRequest is given.");
        }
    }

    /**
     * Retry the given {@link RunningRequest} after the given delay time.
     *
     * @param runningRequest
     *            the runningRequest to retry immediately.
     * @param delayMillis
     *            the delay time in milliseconds until the request is started.
     */
    @Override
    public final void retryRequest(RunningRequest runningRequest,
                                    int delayMillis) {

        if (runningRequest != null) {

            Log.d(logTag, "retryRequest with runningRequest id: '" + runningRequest.getIdentifier() + "' and delayTime: '" + delayMillis + "'");

            // A positive delay schedules the retry on a RetryTimer; zero or less restarts it at
            // once.
            if (delayMillis > 0) {
                // delayed call.
                CountDownTimer timer = new RetryTimer(this, delayMillis, delayMillis + 1,
                        runningRequest);
                timer.start();
            } else { // direct call
                // A direct retry is skipped while the activity is finishing, since new requests
                // would need its context.
                if (!activity.isFinishing()) {
                    VolleyRequestHandle volleyRequest =
                            createAndStartVolleyRequest(runningRequest);
                    runningRequest.setVolleyRequest(volleyRequest);
                } else {
                    Log.w(logTag, "retryRequest() is not possible, context is not available any more.");
                }
            }
        }
    }

    /**
     * Retry the whole list of {@link RunningRequest}s immediately.
     *
     * @param runningRequests
     * @param timeInterval
     *
     */
    @Override
    public final void retryRequests(Collection<RunningRequest> runningRequests, int timeInterval) {
        if (runningRequests != null) {
            // Every request is retried at once; the timeInterval argument is not used for
            // delaying.
            for (RunningRequest runningRequest : runningRequests) {
                retryRequest(runningRequest, 0);
            }
        }
    }

    @Override
    public final void cancelAll() {
        VolleyRequestHandle volleyRequest = null;
        // Volley requests are cancelled first, then all maps and retries are cleared, so no late
        // callback finds a live entry.
        for (String mapKey : runningRequests.keySet()) {
            if (mapKey != null) {
                RunningRequest runningRequest = runningRequests.get(mapKey);
                if (runningRequest != null) {
                    volleyRequest = runningRequest.getVolleyRequest();
                    if (volleyRequest != null) {
                        volleyRequest.cancel();
                    }
                }
            }
        }

        if (runningRequests != null) {
            runningRequests.clear();
        }
        if (pageRequests != null) {
            pageRequests.clear();
        }
        if (retryHandler != null) {
            retryHandler.clearAll();
        }

        // Dropping the buffer and resetting the flags makes the next postAppStart start from a
        // clean state, with any held push notification discarded.
        commandBuffer = null;
        resetBuffer();
        this.appStarted = false;
        this.pushNotificationPending = false;
    }

    @Override
    public final void postAppStart(final ResponseListener callback,
                                   final String url, final String initialUrl) {
        if (!CoreRequestManager.isActivityFinishing()) {

            String androidId = "";

            CachedDeviceId cachedDeviceId =
                    responseStore.getDeviceId("did",
                            "null");

            // The device id is read from Settings.Secure only once; later starts use the stored
            // copy.
            if (cachedDeviceId == null) {
                androidId = Settings.Secure.getString(
                        activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                cachedDeviceId = new CachedDeviceId(androidId,
                        "null");
                responseStore.putDeviceId("did",
                        cachedDeviceId);
            }

            SGappStart sgAppStart = new SGappStart(activity,
                    SGActivityAbstract.getLaunchMode(), SGActivityAbstract.getLaunchSource(),
                    initialUrl, SGActivityAbstract.getLaunchExtras());

            // The app start command is buffered before a held push notification, so both go out in
            // that order.
            addBufferedCommand(callback, url, sgAppStart.toJsonObject());

            if (pushNotificationPending) {
                addBufferedCommand(callback, url, pendingPushNotification.toJsonObject());
            }
            // From now on, push notifications are sent directly instead of being held back.
            this.appStarted = true;
            this.pushNotificationPending = false;
        }
    }

    @Override
    public final void postSetPushToken(final ResponseListener callback,
                                       final String url, final String pushToken) {
        if (!CoreRequestManager.isActivityFinishing() &&
                pushToken != null && pushToken.trim().length() > 0) {

            SGsetPushToken sgSetPushToken = new SGsetPushToken(pushToken);
            addBufferedCommand(callback, url, sgSetPushToken.toJsonObject());
        }
    }

    @Override
    public final void postOpenPushNotification(final ResponseListener callback,
                                               final String url, final String pushData) {
        if (!CoreRequestManager.isActivityFinishing() &&
                pushData != null && pushData.trim().length() > 0) {

            // The opened push is tracked right away, whether or not the app has started.
            PushTracker.getInstance(activity).trackOpenedPush(pushData);

            // Always keeps the latest notification, so if several arrive before the app start,
            // only the last one is sent then.
            pendingPushNotification = new SGopenPushNotification(pushData);

            // Before the app start, a notification is only remembered; postAppStart sends the
            // latest one after its own command.
            if (this.appStarted) {
                SGopenPushNotification pushNotification = new SGopenPushNotification(pushData);

                addBufferedCommand(callback, url, pushNotification.toJsonObject());
            } else {
                Log.d(logTag, "postOpenPushNotification => save notificationId with notificationId: " + pushData);
                this.pushNotificationPending = true;
            }
        }
    }

    /**
     * Create a new page request.
     *
     * @param callback
     * @param url
     * @param pageId
     */
    private void createGetPageRequest(final ResponseListener callback,
                                      final String url, final String pageId) {
        if (!CoreRequestManager.isActivityFinishing()) {
            // no running request found, the requestMessage is not already in use, add a new request
            // add the pageId as identifier
            String identifer = "sg_page:" + pageId;

            Log.d(logTag, "postGetPage => create a new dummy request object to identify getPage() request with idendifier: '" + identifer + "' and start the request.");
            RunningRequest runningRequest = new RunningRequest(identifer, url, null);
            runningRequest.addListener(callback);
            // The page request is registered before the command is buffered, so an early response
            // can already find its listeners.
            pageRequests.put(identifer, runningRequest);

            SGgetPage sgGetPage =
                    new SGgetPage(pageId);
            // The buffered command answers to the ApiDispatcher; the page callback is reached
            // through the pageRequests entry instead.
            addBufferedCommand(
                    // at this point the callback is the ApiDispatcher object
                    ApiDispatcher.getInstance(activity),
                    url, sgGetPage.toJsonObject());
        }
    }

    /**
     * Create a new data request
     *
     * @param callback
     * @param url
     * @param keyList
     * @param dataKey
     * @param dataRequestId
     */
    private void postDataRequest(final ResponseListener callback,
                                 final String url, final String keyList, final String dataKey,
                                 final String dataRequestId, final String options) {

        if (!CoreRequestManager.isActivityFinishing()) {
            SGdataRequest sgDataRequest =
                    new SGdataRequest(keyList, dataKey, dataRequestId, options);
            addBufferedCommand(callback, url, sgDataRequest.toJsonObject());
        }
    }

    @Override
    public final void postSetLocation(final ResponseListener callback,
                                      final String url, final boolean didChange, final double latitude,
                                      final double longitude, final float accuracy) {
        if (!CoreRequestManager.isActivityFinishing()) {

            SGsetLocation sgSetLocation =
                    new SGsetLocation(didChange, latitude, longitude,
                            accuracy);

            addBufferedCommand(callback, url, sgSetLocation.toJsonObject());
        }
    }

    @Override
    public final void postLocationServiceStatus(final ResponseListener callback,
                                                final String url, final boolean status) {
        if (!CoreRequestManager.isActivityFinishing()) {

            SGlocationServiceStatusDidChange sgStatus =
                    new SGlocationServiceStatusDidChange(status);

            addBufferedCommand(callback, url, sgStatus.toJsonObject());
        }
    }

    @Override
    public final void postGoogleWalletUpdate(
            final ResponseListener callback,
            final String url,
            final String transactionId,
            final Address updatedMaskedWallet,
            final Address billingAddress,
            final String[] methods, final String sessionId) {
        if (!CoreRequestManager.isActivityFinishing()) {

            SGgoogleWalletUpdate update =
                    new SGgoogleWalletUpdate(
                            transactionId,
                            updatedMaskedWallet,
                            billingAddress,
                            methods,
                            sessionId
                    );

            addBufferedCommand(callback, url, update.toJsonObject());
        }
    }

    @Override
    public final void postGoogleWalletFullResponse(
            final ResponseListener callback,
            final String url,
            final String transactionId,
            final String sessionId,
            final int userAddressId,
            final int instrumentId) {
        if (!CoreRequestManager.isActivityFinishing()) {

            SGgoogleWalletFullWalletResponse data =
                    new SGgoogleWalletFullWalletResponse(
                            transactionId,
                            sessionId,
                            userAddressId,
                            instrumentId
                    );

            addBufferedCommand(callback, url, data.toJsonObject());
        }
    }
}
