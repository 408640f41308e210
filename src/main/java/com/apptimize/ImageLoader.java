/*
 * Loads the images that experiment data refers to and keeps them as drawables, so later checks can
 * tell whether an experiment's images are ready. Experiment lists pass through resolveUris, which
 * runs each supported URL attribute through a parser that fills a shared result holder. The
 * resulting URIs go to requestImages, which sends each uncached URI to the hierarchy listener or
 * the downloader, or drops it, depending on its scheme. Replies arriving through handleResponse
 * reach onBitmapLoaded, which caches the drawable and calls checkComplete; once the pending set is
 * empty for the newest request number, a completion callback is posted. Most methods that change
 * state synchronize on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements CallbackHandler, Cancelable {
    /**
     * Attribute names that get a parser in the constructor; resolveUris only handles UrlRequests
     * whose attribute is one of these.
     */
    private static final Set<String> supportedKeys;
    static final String logTag;
    private static final String[] stringTable;
    public static boolean debugMode;
    /**
     * Holds the drawables that isLoaded checks, and that requestImages uses to skip URIs already
     * fetched.
     */
    Map<URI, Drawable> drawableCache;
    /**
     * Reverse lookup from drawable to URI; as a WeakHashMap it does not keep drawables alive on
     * its own.
     */
    Map<Drawable, URI> drawableUris;
    final Downloader downloader;
    final TaskQueue sdkContext;
    private final NetworkMonitor networkMonitor;
    final MemoryCache memoryCache;
    private final Context appContext;
    /**
     * URIs of the current request still waiting for an image; checkComplete fires only when this
     * set is empty.
     */
    private Set<URI> pendingUris;
    HierarchyRecorder listener;
    private ResultHolder resultHolder;
    private Map<String, Converter<?, ?>> parsers;
    /**
     * Maps each URI sent to the listener to the request number it belonged to, so handleResponse
     * can pass that number on to checkComplete.
     */
    private Map<URI, Integer> pendingRequestIds;
    /**
     * Callbacks keyed by request number; requestImages clears the map, so it only ever holds the
     * latest request's entry.
     */
    Map<Integer, List<BaseTask>> callbacks;
    LogSink requestQueue;
    Logger fallbackQueue;
    /**
     * Incremented by every requestImages call and used as the request id; checkComplete ignores
     * any other id.
     */
    private int requestCount;

    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] table = new String[25];

        // each entry is XOR-decoded with the repeating key 53, 7, 42, 43, 26
        for (int index = 0; index < table.length; index++) {
            char[] array = encoded[index].toCharArray();
            for (int position = 0; position < array.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 7;
                        break;
                    case 2:
                        key = 42;
                        break;
                    case 3:
                        key = 43;
                        break;
                    default:
                        key = 26;
                        break;
                }
                array[position] = (char) (array[position] ^ key);
            }
            // Interned, so each decoded constant shares one instance with any equal string.
            table[index] = new String(array).intern();
        }
        stringTable = table;
        logTag = ImageLoader.class.getSimpleName();
        // Wrapped as unmodifiable, so the key set cannot change after class initialization.
        supportedKeys = Collections.unmodifiableSet(new KeySet());
    }

    public static boolean isSupportedKey(String key) {
        return supportedKeys.contains(key);
    }

    /**
     * Bound by name to fallbackQueue in the constructor. A string that is not a valid URI is
     * logged, and nothing is evicted.
     */
    private void evictUri(String str) {
        URI uri = null;

        try {
            uri = new URI(str);
        } catch (URISyntaxException e) {
            AppLog.warningForcedWithThrowable(logTag, stringTable[17], e);
        }

        if (uri != null) {
            this.memoryCache.remove(uri);
        }
    }

    /**
     * Must run on the executor's thread. It starts a whole new request for one URI, which clears
     * the pending state of any request in flight.
     */
    private void loadUri(String str) {
        this.sdkContext.getExecutorConfig().assertCurrentThread();

        URI uri = null;
        try {
            uri = new URI(str);
        } catch (URISyntaxException e) {
            AppLog.warningForcedWithThrowable(logTag, stringTable[16], e);
        }

        if (uri != null) {
            List<URI> list = new LinkedList<URI>();
            list.add(uri);
            this.requestImages(list, new LoadCallback(this));
        }
    }

    @Override
    public long currentVersion() {
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void upload() {
    }

    public ImageLoader(Context context,
                       NetworkMonitor networkMonitor,
                       ExecutorService executorService,
                       Executor executor,
                       TaskQueue sdkContext) {
        boolean debug = debugMode;
        this.drawableCache = new HashMap<URI, Drawable>();
        this.drawableUris = new WeakHashMap<Drawable, URI>();
        this.pendingUris = new HashSet();
        this.pendingRequestIds = new HashMap<URI, Integer>();
        this.callbacks = new ConcurrentHashMap<Integer, List<BaseTask>>();
        this.requestCount = 0;

        // Created before the downloader, because the downloader receives it.
        this.memoryCache = new MemoryCache(this, null);
        this.appContext = context.getApplicationContext();
        this.networkMonitor = networkMonitor;
        this.sdkContext = sdkContext;

        // The private handlers are found by reflection; if either lookup fails, only an error is
        // logged and both queue fields may stay null.
        try {
            this.requestQueue = new MethodCallBuilder(this)
                    .bind(stringTable[12], ImageLoader.class.getDeclaredMethod("loadUri", String.class))
                    .build(sdkContext.getExecutorConfig());

            this.fallbackQueue = new ExperimentBinding(this)
                    .bind(stringTable[11], ImageLoader.class.getDeclaredMethod("evictUri", String.class))
                    .build(sdkContext.getExecutorConfig());
        } catch (NoSuchMethodException e) {
            AppLog.errorForcedWithThrowable(logTag, stringTable[10], e);
        }
        this.downloader = new Downloader(new DownloaderListener(this, null), context, executorService, executor, memoryCache);
        this.resultHolder = new ResultHolder(this, null);

        // Every parser writes into the same resultHolder, which is why resolveUris clears the
        // holder before each parse.
        this.parsers = new HashMap<String, Converter<?, ?>>();
        for (String key : supportedKeys) {
            parsers.put(key, ParserFactory.forHolder(resultHolder));
            if (debug) {
                break;
            }
        }
        if (RuntimeFlags.debugToggle) {
            debugMode = !debug;
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setListener(HierarchyRecorder listener) {
        this.listener = listener;
    }

    /**
     * The value is type-checked against the converter's serialized class before the cast. A
     * mismatch throws JSONException with the value appended, and resolveUris catches it.
     */
    private static <S, T> void applyParsed(Converter<S, T> converter, Object obj) throws JSONException, ParseException {
        if (converter.serializedClass().isInstance(obj)) {
            converter.deserialize(converter.serializedClass().cast(obj));
            if (!debugMode) {
                return;
            }
        }
        throw new JSONException(stringTable[6] + obj);
    }

    /**
     * Synchronized because the result holder is shared. A JSON or parse error ends the loop at the
     * failing request, but URIs gathered before it are still returned.
     */
    private synchronized List<URI> resolveUris(List<ExperimentInfo> list) {
        boolean debug = debugMode;

        List<Request> unverifiedRequests = ExperimentInfo.requestsOf(list);
        this.resultHolder.clear();

        try {
            for (Request request : unverifiedRequests) {
                if (request instanceof UrlRequest) {
                    if (this.parsers.containsKey(((UrlRequest) request).getAttribute())) {
                        ImageLoader.applyParsed(this.parsers.get(((UrlRequest) request).getAttribute()),
                                ((UrlRequest) request).getValue());
                    }
                }
                if (debug) break;
            }
        } catch (JSONException jsonException) {
            AppLog.warningForcedWithThrowable(logTag, stringTable[7], jsonException);
        } catch (ParseException parseException) {
            AppLog.warningForcedWithThrowable(logTag, stringTable[8], parseException);
        }

        return this.resultHolder.getUris();
    }

    /**
     * With no URIs the callback runs at once and no request number is used up.
     */
    public void load(List<ExperimentInfo> experiments, BaseTask callback) {
        List<URI> results = resolveUris(experiments);
        if (results.isEmpty()) {
            callback.run();
            if (!debugMode) return;
        }
        requestImages(results, callback);
    }

    /**
     * Replaces any earlier request. For example, if request 3 is in flight and request 4 starts, a
     * late bitmap for request 3 calls checkComplete(3), which does nothing because 3 differs from
     * 4.
     */
    private synchronized void requestImages(List<URI> uris, BaseTask callback) {
        boolean debug = debugMode;
        this.requestCount++;
        this.pendingUris.clear();
        this.callbacks.clear();

        for (URI uri : uris) {
            if (drawableCache.containsKey(uri) && !debug) {
                continue;
            }

            AppLog.debugForced(logTag, stringTable[3] + uri);
            // Added before dispatch; each branch that cannot fetch the URI removes it again, so it
            // cannot block completion.
            this.pendingUris.add(uri);

            String scheme = uri.getScheme();
            handled:
            {
                if (scheme.equals(stringTable[5])) {
                    // With no listener, URIs of this scheme are dropped instead of waiting
                    // forever.
                    if (this.listener == null) {
                        this.pendingUris.remove(uri);
                        break handled;
                    }
                    // The id is recorded before asking the listener, so a reply can be matched
                    // even if it arrives right away.
                    this.pendingRequestIds.put(uri, this.requestCount);
                    this.listener.requestImage(uri);
                    if (!debug) break handled;
                }
                if (scheme.equals(stringTable[4]) || scheme.equals(stringTable[0])) {
                    this.downloader.enqueue(uri, this.requestCount);
                    if (!debug) break handled;
                }
                if (scheme.equals(stringTable[2])) {
                    this.pendingUris.remove(uri);
                    if (!debug) break handled;
                }

                // Reached only when no scheme matched: the URI is logged and dropped.
                AppLog.warningForced(logTag, stringTable[1] + uri);
                this.pendingUris.remove(uri);
            }
            if (debug) break;
        }

        // The callback is registered after dispatch, and completion is checked right away. If both
        // URIs of a request are already cached, pendingUris is empty and completion is posted
        // immediately.
        this.callbacks.put(this.requestCount, new ArrayList<BaseTask>());
        this.callbacks.get(this.requestCount).add(callback);

        this.checkComplete(this.requestCount);
    }

    private synchronized void checkComplete(int requestId) {
        if (requestId == this.requestCount && pendingUris.isEmpty()) {
            // Completion is posted with the request number instead of being run inline, and the
            // memory cache is then trimmed.
            networkMonitor.post(new CompletionCallback(this, requestId));
            MemoryCache.trim(memoryCache);
        }
    }

    /**
     * Only caches the drawable and marks the URI no longer pending; callers decide whether to
     * check for completion.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(this.appContext.getResources(), bitmap);

        this.memoryCache.remove(uri);
        drawableCache.put(uri, drawable);
        drawableUris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int experimentRequestId) {
        AppLog.infoForced(logTag, stringTable[24] + uri);
        cacheBitmap(uri, bitmap);
        checkComplete(experimentRequestId);
    }

    /**
     * Strings without the expected prefix throw IOException; otherwise the text after
     * stringTable[15] is Base64-decoded.
     */
    private byte[] decodeDataUri(String uri) throws IOException {
        if (!uri.startsWith(stringTable[14])) {
            throw new IOException(stringTable[13] + uri);
        }

        return Base64.decode(uri.substring(stringTable[15].length()));
    }

    /**
     * The response carries an encoded image and its URI. The bytes are always stored in
     * memoryCache, but only URIs recorded in pendingRequestIds go on to onBitmapLoaded; others are
     * just logged. JSON, decoding and URI errors are each logged at info level and dropped.
     */
    public void handleResponse(JSONObject response) {
        byte[] data;
        Bitmap bitmap;
        URI uri;

        try {
            data = decodeDataUri(response.getString(stringTable[19]));
            // BitmapFactory returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            uri = new URI(response.getString(stringTable[18]));

            memoryCache.put(uri, data);
            if (this.pendingRequestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, this.pendingRequestIds.get(uri));
                if (!debugMode) {
                    return;
                }
            }
            AppLog.infoForced(logTag, stringTable[23] + uri);
        } catch (JSONException e) {
            AppLog.infoForcedWithThrowable(logTag, stringTable[20], e);
        } catch (IOException e) {
            AppLog.infoForcedWithThrowable(logTag, stringTable[21], e);
        } catch (URISyntaxException e) {
            AppLog.infoForcedWithThrowable(logTag, stringTable[22], e);
        }
    }

    @Override
    public void onStart(ExperimentBase experimentBase, BaseTask callback) {
        this.load(experimentBase.collectSegments(), callback);
    }

    /**
     * Loads each URI synchronously through the downloader, with no request number or completion
     * check. Failed loads are logged and skipped, and the callback runs once after the loop.
     */
    @Override
    public void onFinish(ExperimentBase experiment, BaseTask callback) {
        boolean debug = debugMode;

        for (URI uri : resolveUris(experiment.collectSegments())) {
            Bitmap bitmap = this.downloader.load(uri);

            if (bitmap == null) {
                AppLog.warningForced(logTag, String.format(ImageLoader.stringTable[9], uri));
                if (!debug) continue;
            }
            cacheBitmap(uri, bitmap);
            if (debug) break;
        }

        callback.run();
    }

    public Task newTask() {
        return new TaskFactory(this, null);
    }

    /**
     * True only if every resolved URI has a cached drawable; an experiment list that yields no
     * URIs counts as loaded.
     */
    public synchronized boolean isLoaded(List<ExperimentInfo> experiments) {
        boolean debug = debugMode;
        for (URI uri : resolveUris(experiments)) {
            if (!this.drawableCache.containsKey(uri)) {
                return false;
            }
            if (debug) return true;
        }
        return true;
    }
}
