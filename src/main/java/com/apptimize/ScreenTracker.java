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
    private final TrackingCache<Activity> activityCache;
    final TrackingCache<Object> objectCache;
    TrackingCache<ValueHolder> viewCache;
    final Map<Object, Boolean> visibilityMap;
    private Pipeline pipeline;
    final LoaderContext loaderContext;
    final ExperimentStore stateManager;
    ImageLoader context;

    final TrackerHandler handler;
    final AtomicReference<ObjectIds> viewIds = new AtomicReference<ObjectIds>(new ObjectIds());

    private EventRouter router;
    final MainThreadScheduler dispatcher;
    final HierarchyRecorder recorder;
    final boolean restrictToVisible;

    BindingSet configuration;

    public static boolean debugFlag = false;
    static final String TAG = ScreenTracker.class.getSimpleName();

    private static void setUpPipeline(Pipeline def, ImageLoader ctx) {
        Resources res = ctx.getResources();
        ResourceHooks.register(def, res);
        DrawableHooks.register(def, res, ctx);
        TextHooks.register(def);
        LayoutHooks.register(def);
        ColorHooks.register(def);
        VisibilityHooks.register(def);
        BackgroundHooks.register(def);
        ListHooks.register(def);
        ButtonHooks.register(def);
        MenuHooks.register(def);
        WebViewHooks.register(def);

        ImageViewBindings.bind(def, ctx);
    }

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

    public ScreenTracker(ClassLoader loader, SdkInterface paramService, SyncClient syncer, TaskQueue refreshScheduler, ExperimentStore aStateManager, MainThreadScheduler monitor, ImageLoader ctx, boolean restrictToVisible) {
        boolean debugScreenTracker = ScreenTracker.debugFlag;
        activityCache = new TrackingCache<Activity>(true);
        objectCache = new TrackingCache<Object>(true);
        viewCache = new TrackingCache<ValueHolder>(false);
        visibilityMap = new WeakHashMap<Object, Boolean>();
        configuration = BindingSet.createDefault();
        dispatcher = monitor;
        context = ctx;
        stateManager = aStateManager;

        router = new EventRouter(monitor, refreshScheduler);
        router.setListener(new RouterListener(this, null));

        pipeline = new Pipeline();
        handler = new TrackerHandler(this);
        loaderContext = new LoaderContext(loader, pipeline, monitor, handler, refreshScheduler);

        this.restrictToVisible = restrictToVisible;

        pipeline.add(loaderContext);
        setUpPipeline(pipeline, ctx);

        this.recorder = new HierarchyRecorder(this, syncer, refreshScheduler.getScheduler(), monitor);

        if (paramService != null) {
            paramService.addListener(new ServiceListener(this, null));
        }

        if (syncer != null) {
            syncer.setHandler(new RealtimeEventListener(this));
        }

        ctx.setListener(recorder);

        if (aStateManager.getCurrentConfig() != null) {
            scheduleRefresh(false);
        }

        aStateManager.addExperimentListener(new StoreListener(this, null));

        if (SdkController.canRun()) {
            if (paramService != null) {
                paramService.addListener(new ReadyListener(this, null));
                paramService.dispatchEvent(new ViewBindingListener(this));
            }

            loaderContext.getEventSource().addListener(new LoaderListener(this, null));
        }

        if (debugScreenTracker) { BaseTask.stateFlag = !BaseTask.stateFlag; }
    }

    void scheduleRefresh(final boolean aResume) {
        dispatcher.post(new RefreshTask(this, aResume));
    }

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
    ViewBinder getViewState(Activity activity, ValueHolder view, View rootView) {
        dispatcher.verifyThread();

        ViewBinder state = viewCache.getState(view);
        if (state == null) {
            state = ViewBinder.createForView(view, activity, rootView, configuration, loaderContext);
            viewCache.putState(view, state);
        }

        return state;
    }
    ViewBinder getObjectState(Object object, View rootView, Integer level) {
        dispatcher.verifyThread();

        ViewBinder state = objectCache.getState(object);
        if (state == null) {
            state = ViewBinder.createForObject(object, rootView, level, configuration, loaderContext);
            objectCache.putState(object, state);
        }

        return state;
    }

    final List<PropertyMap> getActivityListeners(Activity activity) {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        List<PropertyMap> l = activityCache.getListeners(activity);
        if (l == null) {
            PropertyMap def = PropertyMapFactory.create(strings[5], activity.getClass(), null);
            l = new RootComponentList(this, def);
            activityCache.putListeners(activity, l);
        }

        return l;
    }
    List<PropertyMap> getViewListeners(Activity activity, ValueHolder view) {
        dispatcher.verifyThread();

        List<PropertyMap> l = viewCache.getListeners(view);
        if (l == null) {
            PropertyMap def = PropertyMapFactory.create(strings[0], view.getValue().getClass(), activity.getClass());
            l = new RootComponentList(this, def);
            viewCache.putListeners(view, l);
        }

        return l;
    }
    List<PropertyMap> getObjectListeners(Object object, Integer level) {
        dispatcher.verifyThread();

        List<PropertyMap> l = objectCache.getListeners(object);
        if (l == null) {
            PropertyMap def = PropertyMapFactory.create(strings[4], object.getClass(), null, level);
            l = new RootComponentList(this, def);
            objectCache.putListeners(object, l);
        }

        return l;
    }
    public List<Object> getTrackedViews() {
        final boolean breakLoops = ScreenTracker.debugFlag;

        List<Object> viewList = new ArrayList<Object>();

        for (ValueHolder view : viewCache.keys()) {
            viewList.add(view.getValue());
            if (breakLoops) { break; }
        }

        return viewList;
    }
    final List<ViewBinder> getAllStates() {
        List<ViewBinder> allStates = new ArrayList<ViewBinder>();
        allStates.addAll(activityCache.states());
        allStates.addAll(viewCache.states());
        allStates.addAll(objectCache.states());
        return allStates;
    }

    final void resumeTracking() {
        dispatcher.resume();
        scheduleRefresh(true);
    }

    final void dispatchPause() {
        dispatcher.schedule(new FlushTask(this));
    }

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

    final void startTracking(final Activity activity) {
        dispatcher.onActivityStarted(activity);
        dispatcher.execute(new StartTrackingTask(this));
    }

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

    void rememberVisibility(Object object, Activity activity) {
        Boolean visible = isTrackable(activity);
        visibilityMap.put(object, visible);
    }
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
    void removeView(ValueHolder element) {
        List<PropertyMap> listeners = viewCache.getListeners(element);
        if (listeners != null) {
            stateManager.onEntriesRemoved(listeners);
        }
        dispatcher.execute(new RemoveViewTask(this, element));
    }


    boolean isTrackable(Activity activity) {
        return (!restrictToVisible) || IdentityManager.isExplicitlyEnabled(activity);
    }
}
