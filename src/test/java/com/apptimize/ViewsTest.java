/*
 * Drives the SDK inside Robolectric activities. Each test resets the SDK's static singletons, puts
 * an app key into the manifest metadata and starts the SDK afresh, then reaches internal state by
 * reflection: the ScreenTracker held by a store listener, the event batcher and the store's
 * pending count. The tests follow lifecycle-driven flushing of batched events into the events
 * table, applying and reverting visual changes described as JSON, the view hierarchy description,
 * and converting visibility and background values through ViewBinding. Main-looper idling and
 * waits on the worker executor order each step before its assertions.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Activity tracking, visual changes, the view hierarchy JSON and the JSON converters of view properties. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Test activity with a root LinearLayout holding a red "Hello" label and a plain box; the
     * fields are package-visible so tests can target those views directly.
     */
    public static class Screen extends Activity {
        TextView label;
        View box;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            label = new TextView(this);
            label.setText("Hello");
            label.setTextColor(Color.RED);
            box = new View(this);
            root.addView(label);
            root.addView(box);
            setContentView(root);
        }
    }

    private Application app;
    private ApptimizeCore core;

    @Before
    public void startSdk() throws ReflectiveOperationException {
        // Robolectric drops the main queue between tests; a flush MainThreadExecutor had posted there would be lost
        Field executor = MainThreadExecutor.class.getDeclaredField("instance");
        executor.setAccessible(true);
        // Clearing the static singleton makes the next use create a new executor on the current
        // test's main looper.
        executor.set(null, null);
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(Apptimize.APP_KEY, "views-test-key");
        // The app key must be in the application's metadata before init runs.
        app.getApplicationInfo().metaData = metaData;
        // Both statics are cleared so init builds a new core instead of finding the previous
        // test's.
        Apptimize.core = null;
        Apptimize.apiGuard = null;
        ApptimizeStarter.init();
        core = Apptimize.core;
    }

    @After
    public void stopSdk() {
        // Runs work still queued on the main looper before the SDK is disabled and its statics
        // cleared.
        ShadowLooper.idleMainLooper();
        Apptimize.disable();
        Apptimize.core = null;
        Apptimize.apiGuard = null;
    }

    // The start keeps no reference to its ScreenTracker; the store's StoreListener holds it.
    static ScreenTracker screenTracker(ExperimentStore store) {
        // Returns the tracker of the first StoreListener registered with the store.
        for (ExperimentListener listener : store.experimentListeners) {
            if (listener instanceof StoreListener) {
                return ((StoreListener) listener).tracker;
            }
        }
        throw new AssertionError("the start registered no ScreenTracker");
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void awaitWorker() throws Exception {
        // Submits an empty task to the session executor and waits up to ten seconds for it to
        // finish, so work queued there by the previous step has had its turn.
        core.getSessionState().getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private Screen showScreen() {
        // setup() runs the activity through create, start and resume; idling then runs anything
        // those callbacks posted.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    // One change: the activity's class, a selector per view level from the root down, the target's own selector.
    private static JSONObject change(Activity activity, View target, JSONObject selector, String attribute, Object value)
            throws JSONException {
        // Built from the target upward: each parent view is inserted at the front, and only the
        // topmost view, whose parent is not a View, gets its class name. For the label the list
        // ends as activity, topmost view with class, empty objects for the inner parents, then the
        // selector.
        List<JSONObject> levels = new ArrayList<JSONObject>();
        levels.add(selector);
        for (ViewParent parent = target.getParent(); parent instanceof View; parent = parent.getParent()) {
            levels.add(0, parent.getParent() instanceof View ? new JSONObject()
                    : new JSONObject().put("class", parent.getClass().getName()));
        }
        levels.add(0, new JSONObject().put("class", activity.getClass().getName()).put("kind", ""));
        return new JSONObject().put("components", new JSONArray(levels))
                .put("requests", new JSONArray().put(new JSONObject().put("attribute", attribute).put("value", value)));
    }

    private static void apply(ScreenTracker tracker, JSONArray changes) throws JSONException {
        // Changes go under the single "" key; idling lets any main-thread work from applying them
        // run before the caller asserts.
        tracker.applyChanges(new JSONObject().put("", changes));
        ShadowLooper.idleMainLooper();
    }

    private int storedEvents(String name) {
        // Opens the SDK's "secondary" database and reads the JSON column of every stored event.
        Cursor rows = new AppContext(app, "secondary").getReadableDatabase()
                .rawQuery("SELECT json FROM " + SqlBatch.EVENTS, null);
        int count = 0;
        try {
            while (rows.moveToNext()) {
                // Counts a row when its JSON contains the name in quotes anywhere, not only as the
                // event name.
                if (rows.getString(0).contains("\"" + name + "\"")) {
                    count++;
                }
            }
        } finally {
            rows.close();
        }
        return count;
    }

    /**
     * Batched events reach the database only when the app goes to the background. The pending
     * count rises to 1 while the activity is started, drops to 0 in the background and rises again
     * on return.
     */
    @Test
    public void backgroundFlushesAndForegroundCountsAgain() throws Exception {
        ExperimentStore store = core.getExperimentStore();
        // only the background may write the batched events: the two-second persist is cancelled
        ((EventBatcher) field(store.tracker, "batcher")).stop();
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        awaitWorker();
        assertEquals(1, field(store, "pendingCount"));

        core.trackEvent("opened", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        awaitWorker();
        assertEquals(0, storedEvents("opened"));

        screen.pause().stop();
        awaitWorker();
        // Waited twice, so a task queued by the first background task has also run before
        // counting.
        awaitWorker();
        assertEquals(1, storedEvents("opened"));
        assertEquals(0, field(store, "pendingCount"));

        screen.start().resume();
        awaitWorker();
        assertEquals(1, field(store, "pendingCount"));
    }

    @Test
    public void bindingChangesTextAndColourAndRevertRestores() throws Exception {
        Screen screen = showScreen();
        ScreenTracker tracker = screenTracker(core.getExperimentStore());
        JSONObject hello = new JSONObject().put("text", "Hello");

        apply(tracker, new JSONArray()
                .put(change(screen, screen.label, hello, "text", "Changed"))
                .put(change(screen, screen.label, hello, "textColor", new JSONObject().put("", 0.0)))
                .put(change(screen, screen.box, hello, "visibility", View.GONE)));
        assertEquals("Changed", screen.label.getText().toString());
        // The colour JSON holds only 0.0, so every channel is zero and the text turns black.
        assertEquals(Color.BLACK, screen.label.getCurrentTextColor());
        assertEquals(View.VISIBLE, screen.box.getVisibility()); // the box has no text "Hello"

        // An empty change list removes all earlier changes, restoring the label's original text.
        apply(tracker, new JSONArray());
        assertEquals("Hello", screen.label.getText().toString());
        // a colour's JSON holds one emptied key, last written with the alpha: the stored red comes back as
        // alpha 1.0 for red, green and blue
        assertEquals(Color.WHITE, screen.label.getCurrentTextColor());
    }

    @Test
    public void hierarchyJsonOfActivityKeepsOnlyTheRootAttributes() throws Exception {
        Screen screen = showScreen();
        View root = screen.getWindow().getDecorView();
        JSONArray described = screenTracker(core.getExperimentStore()).describeViews(screen);

        assertEquals(1, described.length());
        JSONObject activity = described.getJSONObject(0);
        // every key of a view's description is emptied, so position, class, selector and children are each
        // overwritten; the last write, the root's attribute list, is what remains
        Iterator<String> keys = activity.keys();
        assertEquals("", keys.next());
        assertTrue(!keys.hasNext());
        JSONArray attributes = activity.getJSONArray("");
        boolean visibility = false;
        for (int i = 0; i < attributes.length(); i++) {
            // Compares the root's visibility, boxed as an Integer, with each attribute object's ""
            // value; one hit is enough.
            visibility |= Integer.valueOf(root.getVisibility()).equals(attributes.getJSONObject(i).opt(""));
        }
        assertTrue(attributes.toString(), visibility);
    }

    @Test
    public void integerPropertiesConvertThroughJson() throws Exception {
        Screen screen = showScreen();
        Pipeline properties = screenTracker(core.getExperimentStore()).loaderContext.getAttributeReader();
        ViewBinding<?, ?, ?> visibility = properties.createBinding(screen.box, VisibilityHooks.VISIBILITY);
        // The visibility binding accepts only the values View defines; 5 is none of them, while
        // 4.0 is taken as the Double form of View.INVISIBLE, which is 4.
        visibility.setValue(screen.box, 5); // no visibility has the value 5: refused, view unchanged
        assertEquals(View.VISIBLE, screen.box.getVisibility());
        visibility.setValue(screen.box, 4.0);
        assertEquals(View.INVISIBLE, screen.box.getVisibility());
        // getValue returns the visibility as the Integer 4.
        assertEquals(View.INVISIBLE, visibility.getValue(screen.box));
    }

    /**
     * A background round-trips through JSON: a colour drawable is described by colour, alpha and
     * type, while an app's own bitmap or state list is described by a memory URI that resolves to
     * the same instance.
     */
    @Test
    public void drawablePropertiesConvertThroughJson() throws Exception {
        Screen screen = showScreen();
        Pipeline properties = screenTracker(core.getExperimentStore()).loaderContext.getAttributeReader();
        ViewBinding<?, ?, ?> background = properties.createBinding(screen.box, DrawableHooks.BACKGROUND);

        background.setValue(screen.box, new JSONObject().put(ParserFactory.COLOR, Color.BLUE));
        assertEquals(Color.BLUE, ((ColorDrawable) screen.box.getBackground()).getColor());
        JSONObject json = (JSONObject) background.getValue(screen.box);
        assertEquals(Color.BLUE, json.getInt(ParserFactory.COLOR));
        // For an opaque colour the reported alpha is 255.
        assertEquals(255, json.getInt(DrawableState.ALPHA));
        assertEquals("", json.getString(DrawableWrapper.TYPE));
        // 0x640000FF has alpha 0x64, so copying the description must keep the colour's own alpha
        // rather than force 255.
        screen.box.setBackground(new ColorDrawable(0x640000FF)); // translucent: its alpha is in the colour
        background.setValue(screen.label, background.getValue(screen.box));
        assertEquals(0x640000FF, ((ColorDrawable) screen.label.getBackground()).getColor());

        // an app's own bitmap or state list is kept under a memory URI and can be set on another view
        Drawable[] drawables = {
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
                new StateListDrawable()};
        for (Drawable drawable : drawables) {
            screen.box.setBackground(drawable);
            json = (JSONObject) background.getValue(screen.box);
            assertTrue(json.getString(ParserFactory.URL).startsWith("memory:"));
            background.setValue(screen.label, json);
            // The very same drawable object is put on the label, not a copy.
            assertSame(drawable, screen.label.getBackground());
        }

        // an image that was never loaded is refused, the view keeps its background
        background.setValue(screen.label, new JSONObject().put(ParserFactory.URL, "http://127.0.0.1/none.png"));
        // The label still holds drawables[1], the state list set in the last loop pass.
        assertSame(drawables[1], screen.label.getBackground());
        background.setValue(screen.label, new JSONObject());
        // An empty description clears the background to null.
        assertNull(screen.label.getBackground());

        screen.box.setBackground(new GradientDrawable());
        final View box = screen.box;
        final ViewBinding<?, ?, ?> read = background;
        // Reading a GradientDrawable background throws JSONException.
        assertThrows(JSONException.class, () -> read.getValue(box));
    }
}
