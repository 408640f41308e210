/*
 * Mirrors one Android view as a node in a tree, holding the view only weakly so that a collected
 * view yields empty results. Each node derives its BindingSet from its model's layout narrowed by
 * a selector for this view's class and index, runs the binding tasks and posts an
 * ApplyViewBindingsTask. Target values are kept in overrides, and applyChanges writes them back to
 * the view. Child nodes come from tracked children of a ViewGroup and are re-laid out, serialized
 * to JSON and reset recursively. Change notifications enter through bindMethod, guarded by
 * notifying and pendingKeys so that the node's own writes do not recurse.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements LifecycleCallbacks {
    static final String TAG = ViewNode.class.getSimpleName();

    static final String[] STRINGS;

    // Decodes the string table; each character is XORed with a repeating five-value key.
    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        int[] key = {76, 11, 64, 81, 114};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Target values keyed by binding; reported by applyOverrides, passed to ViewPropertySource in
     * buildState and written back by applyChanges.
     */
    Map<ViewBinding<?, ?, ?>, Object> overrides;

    private ComponentNode model;
    private Integer viewIndex;
    /**
     * Revision of the last applied state; null until updateState first applies one.
     */
    private Integer revision;
    /**
     * Set by onStart; once true, attachTo keeps the current model and index, and applyState
     * returns early unless forced.
     */
    private boolean frozen;
    /**
     * Bindings currently being handled inside bindMethod; a nested call for the same binding is
     * ignored, which stops re-entrant loops.
     */
    private Set<ViewBinding<?, ?, ?>> pendingKeys;
    /**
     * True while applyChanges writes to the view, so bindMethod ignores the notifications those
     * writes cause.
     */
    boolean notifying;
    /**
     * Actions from the current state; onCreate and onStop run the tasks whose trigger matches
     * their table entry.
     */
    private List<ViewAction> actions;
    private List<LifecycleCallbacks> children;
    BindingSet viewState;
    final Pipeline attributeReader;
    private final ViewUpdater viewUpdater;
    private final NetworkMonitor scheduler;
    private final LoaderContext services;
    private final WeakReference<View> viewRef;

    public ViewNode(View view, ComponentNode componentModel, Integer viewIndex, LoaderContext services) {
        this.frozen = false;
        this.revision = null;
        this.actions = new ArrayList();
        this.notifying = false;
        this.pendingKeys = new HashSet();
        this.viewRef = new WeakReference(view);
        this.model = componentModel;
        this.viewIndex = viewIndex;
        this.overrides = new HashMap();
        this.services = services;
        this.attributeReader = services.getAttributeReader();
        this.scheduler = services.getScheduler();
        this.viewUpdater = services.getViewUpdater();
        this.children = new ArrayList();
        this.viewState = BindingSet.empty();
    }

    @Override
    public void attachTo(ComponentNode model, Integer viewIndex) {
        // After onStart freezes the node, re-attachment keeps the original model and index but
        // still recomputes state below.
        if (!this.frozen) {
            this.model = model;
            this.viewIndex = viewIndex;
        }
        onPause();
    }

    @Override
    public void collect(Set<ComponentNode> touchedNodes) {
        // Depth-first: each child is added before its own descendants, so the set ends up holding
        // every node below this one but not this node itself.
        for (LifecycleCallbacks lifecycleCallbacks : this.children) {
            touchedNodes.add(lifecycleCallbacks);
            lifecycleCallbacks.collect(touchedNodes);
        }
    }

    @Override
    public void onResume() {
        // State is recomputed before the children are rebuilt, so the updateState pass pauses the
        // old children, not the new ones.
        onPause();
        this.children = createChildren();
    }

    @Override
    public void onStart() {
        this.frozen = true;
    }

    private void updateState(BindingSet newState) {
        // Skips work only when both the old and the new state are empty; otherwise the state is
        // reapplied even if nothing changed.
        if (!this.viewState.isEmpty() || !newState.isEmpty()) {
            DebugTrace.traceView(STRINGS[4] + this.viewIndex + STRINGS[6] + this.viewState.getBindings().size(), this.viewRef.get());
            // Stored before the children are paused, so a child reading this node's getLayout sees
            // the new state.
            this.viewState = newState;
            Iterator<LifecycleCallbacks> it = this.children.iterator();
            while (it.hasNext()) {
                it.next().onPause();
            }
            for (BindingEntry entry : this.viewState.getBindings()) {
                DebugTrace.trace(STRINGS[5], entry);
                this.viewUpdater.run(entry.getTask());
            }
            // Actions are replaced wholesale, and the view update is posted only after every
            // binding task has run.
            this.actions = this.viewState.getActions();
            scheduleInitialUpdate();
            this.revision = newState.getRevision();
        }
    }

    @Override
    public void onPause() {
        updateState(buildState());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<LifecycleCallbacks> createChildren() {
        List<LifecycleCallbacks> result = new ArrayList<>();
        View view = this.viewRef.get();
        // A collected view has no children to track.
        if (view == null) {
            return result;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                // Only children accepted by shouldTrack get nodes, yet each keeps its real index
                // in the ViewGroup, so indices can have gaps: if child 1 is skipped, the nodes
                // carry indices 0 and 2.
                if (this.services.shouldTrack(viewGroup.getChildAt(i))) {
                    result.add(this.services.createNode(viewGroup.getChildAt(i), this, Integer.valueOf(i)));
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // The old list is kept so that, once the new children exist, each old node can be checked
        // against the rebuilt tree.
        List<LifecycleCallbacks> oldChildren = this.children;
        this.children = createChildren();
        Set<ComponentNode> touchedNodes = new HashSet<>();
        // collect walks only the new children, so touchedNodes holds the rebuilt subtree; an old
        // node missing from it writes its overrides back in applyState.
        collect(touchedNodes);
        for (LifecycleCallbacks lifecycleCallbacks : oldChildren) {
            lifecycleCallbacks.applyState(false, touchedNodes);
        }
    }

    @Override
    public void applyState(boolean force, Set<ComponentNode> touchedNodes) {
        // A frozen node ignores unforced calls, and children are always called with force false,
        // so frozen descendants are skipped.
        if (this.frozen && !force) {
            return;
        }
        if (!touchedNodes.contains(this)) {
            // A node absent from touchedNodes writes every override back, with no keys skipped.
            resetChildren();
        }
        for (ComponentNode componentNode : this.children) {
            componentNode.applyState(false, touchedNodes);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // Called before any access to the view; a collected view then serializes as an empty
        // object.
        this.scheduler.prepareRead();
        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject result = buildViewJson(view);
        JSONArray properties = this.attributeReader.readAttributes(view);
        applyOverrides(view, properties);
        // An empty attribute list is only logged with the view's class name; the node is still
        // serialized.
        if (properties.length() == 0) {
            AppLog.verboseForced(TAG, STRINGS[2] + view.getClass().getName());
        }
        JSONArray array = new JSONArray();
        // Children serialize through their own toJson, so the output nests the whole subtree.
        for (ComponentNode componentNode : this.children) {
            array.put(componentNode.toJson());
        }
        result.put(STRINGS[3], array);
        result.put(STRINGS[1], properties);
        return result;
    }

    // Reports the stored override for each attribute, or its current value when none is stored.
    private void applyOverrides(View view, JSONArray properties) throws JSONException {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject attribute = properties.getJSONObject(i);
            ViewBinding<?, ?, ?> binding = this.attributeReader.getBinding(view, attribute.getString(STRINGS[13]));
            // containsKey is used rather than a null check, so an override stored as null is still
            // reported in place of the current value.
            Object override = this.overrides.containsKey(binding) ? this.overrides.get(binding) : attribute.get(STRINGS[12]);
            attribute.put(STRINGS[11], override);
        }
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        Point viewLocation = ViewUtils.getViewLocation(view);
        JSONObject obj = new JSONObject();
        // Left and top add the view's own offset to the point from getViewLocation; for example,
        // left 10 with location x 100 gives 110.
        obj.put(STRINGS[25], view.getLeft() + viewLocation.x);
        obj.put(STRINGS[16], view.getClass().getName());
        obj.put(STRINGS[23], PropertyMap.toJsonArray(getComponents()));
        obj.put(STRINGS[21], getSupportedActions(view));
        obj.put(STRINGS[18], buildChildrenJson(view));
        obj.put(STRINGS[24], view.getWidth());
        obj.put(STRINGS[19], view.getTop() + viewLocation.y);
        obj.put(STRINGS[22], view.getHeight());
        obj.put(STRINGS[20], ViewUtils.isHidden(view));
        // Extra group data is added only for ViewGroup instances.
        if (view instanceof ViewGroup) {
            obj.put(STRINGS[17], ViewGroupJson.toJson((ViewGroup) view));
        }
        return obj;
    }

    private JSONObject buildChildrenJson(View view) {
        return new ChildViewsJson(this, view);
    }

    protected JSONArray getSupportedActions(View view) {
        JSONArray actions = new JSONArray();
        // Only clickability is reported; a non-clickable view yields an empty array.
        if (view.isClickable()) {
            actions.put(STRINGS[7]);
        }
        return actions;
    }

    private void resetChildren() {
        applyChanges(Collections.emptySet());
    }

    @Override
    public List<PropertyMap> getComponents() {
        View view = this.viewRef.get();
        if (view == null) {
            return new ArrayList();
        }
        // The selector is appended to the list the model returns, so the path grows by one entry
        // per tree level.
        List<PropertyMap> components = this.model.getComponents();
        components.add(createSelector(view));
        return components;
    }

    protected PropertyMap createSelector(View view) {
        // The selector combines the view's runtime class with its index among its parent's
        // children.
        return PropertyMapFactory.create(view.getClass(), STRINGS[8], this.viewIndex);
    }

    // Writes each stored override back to the view where it differs from the current value.
    void applyChanges(Collection<ViewBinding> skipKeys) {
        // Called before any write to the view, even when the view has been collected.
        this.scheduler.prepareWrite();
        View view = this.viewRef.get();
        if (view != null) {
            // The previous flag is restored in finally rather than cleared, so nested calls keep
            // notifying true until the outermost one ends, even if a setter throws.
            boolean previousNotifying = this.notifying;
            this.notifying = true;
            try {
                if (!this.overrides.isEmpty()) {
                    for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : this.overrides.entrySet()) {
                        ViewBinding key = entry.getKey();
                        if (!skipKeys.contains(key)) {
                            // If reading the current value fails, shouldUpdate stays true and the
                            // override is written anyway.
                            boolean shouldUpdate = true;
                            try {
                                // Only values that differ are written, which avoids needless
                                // setter calls and the notifications they would trigger.
                                shouldUpdate = !Equality.valuesEqual(key.getValue(view), entry.getValue());
                            } catch (ParseException e) {
                                AppLog.warningWithThrowable(TAG, STRINGS[9] + key.getName(), e);
                            } catch (JSONException e) {
                                AppLog.warningWithThrowable(TAG, STRINGS[10] + key.getName(), e);
                            }
                            if (shouldUpdate) {
                                key.setValue(view, entry.getValue());
                            }
                        }
                    }
                }
            } finally {
                this.notifying = previousNotifying;
            }
        }
    }

    @Override
    public BindingSet getLayout() {
        return this.viewState;
    }

    private BindingSet buildState() {
        View view = this.viewRef.get();
        if (view == null) {
            // An empty set here makes updateState clear a previously non-empty state.
            return BindingSet.empty();
        }
        // The model's layout is narrowed to this view by its selector, with current attribute
        // values and overrides supplied through ViewPropertySource.
        return this.model.getLayout().forChild(createSelector(view), new ViewPropertySource(this.attributeReader, view, this.overrides));
    }

    @Override
    public void onCreate() {
        for (ViewAction action : this.actions) {
            // Runs only the actions whose trigger equals table entry 15; onStop does the same with
            // entry 0.
            if (action.getTrigger().equals(STRINGS[15])) {
                this.viewUpdater.run(action.getTask());
            }
        }
    }

    private void scheduleInitialUpdate() {
        View view = this.viewRef.get();
        if (view != null) {
            // Posted for this view so that bindings are applied through the scheduler rather than
            // inline.
            this.scheduler.postForView(view, new ApplyViewBindingsTask(this, view));
        }
    }

    private void scheduleUpdate(final ViewBinding<?, ?, ?> viewOp) {
        // Must run on the main thread; otherwise it throws before touching overrides.
        if (!IdentityManager.isOnMainThread()) {
            throw new IllegalStateException(STRINGS[14]);
        }
        // Only bindings with a stored override are rescheduled; changes to other attributes post
        // nothing.
        if (this.overrides.containsKey(viewOp)) {
            final View view = this.viewRef.get();
            if (view != null) {
                this.scheduler.post(new UpdateBindingTask(this, viewOp, view));
            }
        }
    }

    @Override
    public void bindMethod(final ViewBinding viewOp, final Method method) {
        // Ignored while this node is writing overrides, or while the same binding is already being
        // handled further up the call stack.
        if (!this.notifying && !this.pendingKeys.contains(viewOp)) {
            try {
                this.pendingKeys.add(viewOp);
                // Recording happens only when the tracing flag is on and has no effect on the
                // update.
                if (Flags.traceBindings) {
                    BindingTrace.record(viewOp, method);
                }
                // The override update is posted first, then state is recomputed synchronously; the
                // finally removes the key even if either step throws, so later notifications are
                // handled again.
                scheduleUpdate(viewOp);
                onPause();
            } finally {
                this.pendingKeys.remove(viewOp);
            }
        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void onStop() {
        for (ViewAction action : this.actions) {
            // Uses table entry 0 as the trigger, unlike onCreate.
            if (action.getTrigger().equals(STRINGS[0])) {
                this.viewUpdater.run(action.getTask());
            }
        }
    }
}
