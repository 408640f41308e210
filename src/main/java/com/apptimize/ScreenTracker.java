/*
 * Tracks activities, views (held through ValueHolder) and other objects in three caches, and
 * lazily creates for each one a ViewBinder state and a root listener list that other classes read
 * and update. The constructor wires a Pipeline of hook groups, an EventRouter, a
 * HierarchyRecorder, and listeners on the service, syncer, image loader and experiment store, all
 * pointing back at this tracker. Most per-item methods call dispatcher.verifyThread() first and
 * must run on that thread. Lifecycle calls such as start, pause, stop and resume are turned into
 * tasks run or scheduled on the dispatcher. Removal passes the cached listener lists to the
 * experiment store.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the view states and listener lists of tracked activities, views and other
 * UI containers.
 */
public class ScreenTracker {
    /**
     * Per-activity ViewBinder state and listener list, filled on first request by getActivityState
     * and getActivityListeners.
     */
    private final TrackingCache<Activity> activityCache;
    final TrackingCache<Object> objectCache;
    /**
     * Keyed by the ValueHolder wrapper rather than by the view itself; getTrackedViews unwraps
     * each key with getValue().
     */
    TrackingCache<ValueHolder> viewCache;
    /**
     * A WeakHashMap, so an entry does not keep its object alive; the value is the isTrackable
     * result recorded by rememberVisibility.
     */
    final Map<Object, Boolean> visibilityMap;
    private Pipeline pipeline;
    final LoaderContext loaderContext;
    final ExperimentStore stateManager;
    ImageLoader context;

    final TrackerHandler handler;
    /**
     * Starts with a new ObjectIds instance, so a reader never finds the reference empty.
     */
    final AtomicReference<ObjectIds> viewIds = new AtomicReference<ObjectIds>(new ObjectIds());

    private EventRouter router;
    final NetworkMonitor dispatcher;
    final HierarchyRecorder recorder;
    /**
     * When true, only activities that IdentityManager reports as explicitly enabled are trackable;
     * see isTrackable.
     */
    final boolean restrictToVisible;

    /**
     * Starts as BindingSet.createDefault(); every new ViewBinder is created with it,
     * attachListeners pushes it into existing state, and applyViewMappings reads its level.
     */
    BindingSet configuration;

    public static boolean debugFlag = false;
    static final String TAG = ScreenTracker.class.getSimpleName();

    /**
     * Registers each hook group on the pipeline; the resource and drawable hooks receive the
     * Resources taken from ctx, and the image view bindings are bound after every hook group.
     */
    private static void setUpPipeline(Pipeline pipeline, ImageLoader ctx) {
        Resources res = ctx.getResources();
        ResourceHooks.register(pipeline, res);
        DrawableHooks.register(pipeline, res, ctx);
        TextHooks.register(pipeline);
        LayoutHooks.register(pipeline);
        ColorHooks.register(pipeline);
        VisibilityHooks.register(pipeline);
        BackgroundHooks.register(pipeline);
        ListHooks.register(pipeline);
        ButtonHooks.register(pipeline);
        MenuHooks.register(pipeline);
        WebViewHooks.register(pipeline);

        ImageViewBindings.bind(pipeline, ctx);
    }

    /**
     * Index 2 and index 3 are the keys read from the activity JSON in applyViewMappings; 0, 4 and
     * 5 name the root PropertyMap for views, objects and activities; 1 is the message logged when
     * parsing fails.
     */
    private final static String[] strings = (new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    });

    // Strings are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by its index modulo 5, so index 5 reuses
        // the key of index 0; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ScreenTracker(ClassLoader loader, SdkInterface service, SyncClient syncer, TaskQueue refreshScheduler, ExperimentStore stateManager, NetworkMonitor monitor, ImageLoader ctx, boolean restrictToVisible) {
        boolean debugScreenTracker = ScreenTracker.debugFlag;
        activityCache = new TrackingCache<Activity>(true);
        objectCache = new TrackingCache<Object>(true);
        viewCache = new TrackingCache<ValueHolder>(false);
        visibilityMap = new WeakHashMap<Object, Boolean>();
        configuration = BindingSet.createDefault();
        dispatcher = monitor;
        context = ctx;
        this.stateManager = stateManager;

        // The router reports back to this tracker through a RouterListener.
        router = new EventRouter(monitor, refreshScheduler);
        router.setListener(new RouterListener(this, null));

        pipeline = new Pipeline();
        handler = new TrackerHandler(this);
        // The loader context takes the pipeline and the handler, so both must exist first; it is
        // then added to the pipeline ahead of the hook groups registered by setUpPipeline.
        loaderContext = new LoaderContext(loader, pipeline, monitor, handler, refreshScheduler);

        this.restrictToVisible = restrictToVisible;

        pipeline.add(loaderContext);
        setUpPipeline(pipeline, ctx);

        // The recorder runs on the scheduler taken from refreshScheduler and is then set as the
        // image loader's listener.
        this.recorder = new HierarchyRecorder(this, syncer, refreshScheduler.getScheduler(), monitor);

        if (service != null) {
            service.addListener(new ServiceListener(this, null));
        }

        if (syncer != null) {
            syncer.setHandler(new RealtimeEventListener(this));
        }

        ctx.setListener(recorder);

        // If the store already holds a config when the tracker is built, a refresh with resume
        // false is posted at once.
        if (stateManager.getCurrentConfig() != null) {
            scheduleRefresh(false);
        }

        stateManager.addExperimentListener(new StoreListener(this, null));

        // The ready and view-binding listeners on the service and the loader event listener are
        // added only when SdkController.canRun() is true, and the service ones also need a
        // non-null service.
        if (SdkController.canRun()) {
            if (service != null) {
                service.addListener(new ReadyListener(this, null));
                service.dispatchEvent(new ViewBindingListener(this));
            }

            loaderContext.getEventSource().addListener(new LoaderListener(this, null));
        }

        if (debugScreenTracker) { BaseTask.stateFlag = !BaseTask.stateFlag; }
    }

    /**
     * Posts a RefreshTask on the dispatcher; resumeTracking passes true and the constructor passes
     * false.
     */
    void scheduleRefresh(final boolean resume) {
        dispatcher.post(new RefreshTask(this, resume));
    }

    /**
     * Gives an empty array for an activity that is not trackable; otherwise the activity's state
     * comes first, followed by the cached view states. The call creates the activity state if none
     * is cached yet.
     */
    public JSONArray describeViews(Activity activity) throws JSONException {
        final boolean breakLoops = ScreenTracker.debugFlag;
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        JSONArray experiments = new JSONArray();

        if (isTrackable(activity)) {
            experiments.put(getActivityState(activity).toJson());

            for (ViewBinder state : viewCache.states()) {
                experiments.put(state.toJson());
                if (breakLoops) { break; }
            }
        }

        return experiments;
    }

    /**
     * Creates and caches the state on the first call for an activity and returns the cached one
     * after that; the activity is checked by the dispatcher as well as the thread.
     */
    final ViewBinder getActivityState(Activity activity) {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        ViewBinder state = activityCache.getState(activity);
        if (state == null) {
            state = ViewBinder.createForActivity(activity, configuration, loaderContext);
            activityCache.putState(activity, state);
        }

        return state;
    }
    /**
     * Only the thread is checked here; the activity and root view are used only when the state is
     * created the first time.
     */
    ViewBinder getViewState(Activity activity, ValueHolder view, View rootView) {
        dispatcher.verifyThread();

        ViewBinder state = viewCache.getState(view);
        if (state == null) {
            state = ViewBinder.createForView(view, activity, rootView, configuration, loaderContext);
            viewCache.putState(view, state);
        }

        return state;
    }
    /**
     * The root view and level are used only when the state is first created; a later call for the
     * same object returns the cached state even if it passes a different level.
     */
    ViewBinder getObjectState(Object object, View rootView, Integer level) {
        dispatcher.verifyThread();

        ViewBinder state = objectCache.getState(object);
        if (state == null) {
            state = ViewBinder.createForObject(object, rootView, level, configuration, loaderContext);
            objectCache.putState(object, state);
        }

        return state;
    }

    /**
     * On the first call, builds a root PropertyMap named by strings[5] for the activity's class,
     * with a null second class, wraps it in a RootComponentList and caches it.
     */
    final List<PropertyMap> getActivityListeners(Activity activity) {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        List<PropertyMap> listeners = activityCache.getListeners(activity);
        if (listeners == null) {
            PropertyMap root = PropertyMapFactory.create(strings[5], activity.getClass(), null);
            listeners = new RootComponentList(this, root);
            activityCache.putListeners(activity, listeners);
        }

        return listeners;
    }
    List<PropertyMap> getViewListeners(Activity activity, ValueHolder view) {
        dispatcher.verifyThread();

        List<PropertyMap> listeners = viewCache.getListeners(view);
        if (listeners == null) {
            // The view's root map records both the wrapped view's class and the owning activity's
            // class.
            PropertyMap root = PropertyMapFactory.create(strings[0], view.getValue().getClass(), activity.getClass());
            listeners = new RootComponentList(this, root);
            viewCache.putListeners(view, listeners);
        }

        return listeners;
    }
    List<PropertyMap> getObjectListeners(Object object, Integer level) {
        dispatcher.verifyThread();

        List<PropertyMap> listeners = objectCache.getListeners(object);
        if (listeners == null) {
            // The object's root map also takes the level, which, as with the state, counts only on
            // the first call.
            PropertyMap root = PropertyMapFactory.create(strings[4], object.getClass(), null, level);
            listeners = new RootComponentList(this, root);
            objectCache.putListeners(object, listeners);
        }

        return listeners;
    }
    /**
     * Returns the wrapped views, not the ValueHolder keys; no thread check is made.
     */
    public List<Object> getTrackedViews() {
        final boolean breakLoops = ScreenTracker.debugFlag;

        List<Object> viewList = new ArrayList<Object>();

        for (ValueHolder view : viewCache.keys()) {
            viewList.add(view.getValue());
            if (breakLoops) { break; }
        }

        return viewList;
    }
    /**
     * Puts activity states first, then view states, then object states.
     */
    final List<ViewBinder> getAllStates() {
        List<ViewBinder> allStates = new ArrayList<ViewBinder>();
        allStates.addAll(activityCache.states());
        allStates.addAll(viewCache.states());
        allStates.addAll(objectCache.states());
        return allStates;
    }

    /**
     * Resumes the dispatcher, then posts a refresh with resume true.
     */
    final void resumeTracking() {
        dispatcher.resume();
        scheduleRefresh(true);
    }

    /**
     * The flush is scheduled on the dispatcher as a FlushTask rather than done on the calling
     * thread.
     */
    final void dispatchPause() {
        dispatcher.schedule(new FlushTask(this));
    }

    /**
     * A missing label key gives the org.json optString default instead of an error; the
     * configuration level is captured now and handed to the load callback together with the parsed
     * experiments.
     */
    void applyViewMappings(final Activity activity, JSONObject activityData) {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        recorder.setLabel(activityData.optString(strings[2]));

        try {
            JSONArray changeList = activityData.getJSONArray(strings[3]);
            List<ExperimentInfo> experiments = ExperimentInfo.fromJson(changeList);
            final Integer level = configuration.getLevel();
            context.load(experiments, new ChangesLoadedCallback(this, level, experiments));
        } catch (JSONException e) {
            AppLog.infoForcedWithThrowable(TAG, strings[1], e);
        }
        recorder.requestUpdate();
    }
    void applyUpdate(JSONObject experiments) {
        recorder.applyUpdate(experiments);
    }
    void applyChanges(JSONObject data) {
        router.route(data);
    }

    /**
     * The observer can be null, in which case no layout or scroll listener is added; source may be
     * null too; an update is requested either way.
     */
    void attachListeners(ViewBinder source, View rootView) {
        dispatcher.verifyThread();

        ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }

        if (source != null) {
            source.updateBindings(configuration);
        }

        recorder.requestUpdate();
    }
    final void flush() {
        recorder.requestUpdate();
    }

    /**
     * The dispatcher learns of the started activity before the StartTrackingTask is executed.
     */
    final void startTracking(final Activity activity) {
        dispatcher.onActivityStarted(activity);
        dispatcher.execute(new StartTrackingTask(this));
    }

    /**
     * Only acts if a listener list was created for the activity; the list is handed to the store
     * as removed entries.
     */
    void removeActivity(Activity activity ) {
        List<PropertyMap> listeners = activityCache.getListeners(activity);
        if (listeners != null) {
            stateManager.onEntriesRemoved(listeners);
        }
    }
    final void stopTracking(final Activity activity) {
        dispatcher.onActivityStopped(activity);
        removeActivity(activity);
    }

    /**
     * Records whether the activity was trackable at this moment, keyed by the object.
     */
    void rememberVisibility(Object object, Activity activity) {
        Boolean visible = isTrackable(activity);
        visibilityMap.put(object, visible);
    }
    /**
     * Does nothing unless getObjectListeners has already built a list for this object.
     */
    void addObjectListeners(Object object) {
        List<PropertyMap> listeners = objectCache.getListeners(object);
        if (listeners != null) {
            stateManager.onEntriesAdded(listeners);
        }
    }
    final void scheduleObjectEvent(final Object container, final View manager, final Integer depth) {
        dispatcher.schedule(new ObjectEventTask(this, container, manager, depth));
    }
    void removeObject(Object container) {
        List<PropertyMap> listeners = objectCache.getListeners(container);
        if (listeners != null) {
            stateManager.onEntriesRemoved(listeners);
        }
    }

    void attachView(ValueHolder element, View rootView) {
        dispatcher.execute(new AttachViewTask(this, element, rootView));
    }
    /**
     * The store is told about the removed listeners on the calling thread, before the
     * RemoveViewTask is run by the dispatcher.
     */
    void removeView(ValueHolder element) {
        List<PropertyMap> listeners = viewCache.getListeners(element);
        if (listeners != null) {
            stateManager.onEntriesRemoved(listeners);
        }
        dispatcher.execute(new RemoveViewTask(this, element));
    }


    /**
     * With restrictToVisible false every activity is trackable; with true, the result is whatever
     * IdentityManager.isExplicitlyEnabled returns.
     */
    boolean isTrackable(Activity activity) {
        return (!restrictToVisible) || IdentityManager.isExplicitlyEnabled(activity);
    }
}
