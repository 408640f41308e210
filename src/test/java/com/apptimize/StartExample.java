/*
 * Walks through the SDK as a host app would: with only an app key in the manifest metadata,
 * ApptimizeStarter.init builds Apptimize.core, and the test then calls its public methods in turn,
 * running a test by variant and by name, reading a dynamic variable, tracking an event and numeric
 * values, setting custom attributes and a user id, and printing each result. Apart from core being
 * built, the only checks are that both runTest calls return null; the rest is printed output.
 */
package com.apptimize;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Plays the host app: its manifest names the app key, it calls ApptimizeStarter.init() and then uses the SDK only
 * through what the start created, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Records in shown which variant method ran, so the printed line tells baseline from
     * variation1.
     */
    public static class Greeting extends ApptimizeTest {
        String shown;

        @Override
        public void baseline() {
            shown = "baseline";
        }

        /**
         * Not an override of the base class; it is reached only through the variant name passed as
         * a string.
         */
        public void variation1() {
            shown = "variation1";
        }
    }

    @Test
    public void hostApp() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(Apptimize.APP_KEY, "example-app-key");
        app.getApplicationInfo().metaData = metaData;

        ApptimizeStarter.init();
        ApptimizeCore core = Apptimize.core;
        assertNotNull(core);

        Greeting greeting = new Greeting();
        assertNull(core.runTest("variation1", greeting));
        System.out.println("runTest(variation1) showed: " + greeting.shown);
        assertNull(core.runTestByName(greeting, "greeting", "variation1"));
        System.out.println("runTestByName(greeting, variation1) showed: " + greeting.shown);

        ApptimizeVar<String> title = ApptimizeVar.create("title", "string", "Welcome", null);
        System.out.println("dynamic variable title = " + core.getVariableValue(title));

        core.trackEvent("purchase", EventType.CUSTOM, Collections.<String, Object>singletonMap("amount", 3));
        core.setNumericValue("score", 12.5);
        core.addNumericValue("score", 1);
        System.out.println("tracked an event and a value");

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("plan", "gold");
        core.setUserAttributes(AttributeGroup.CUSTOM, attributes);
        core.setUserAttribute(AttributeGroup.CUSTOM, "age", 42);
        // Idling the main looper before reading the attributes lets work posted by the two set
        // calls run first.
        ShadowLooper.idleMainLooper();
        System.out.println("custom attributes = " + core.getAttributes(AttributeGroup.CUSTOM));

        core.setUserId("user-17");
        System.out.println("device id = " + core.getDeviceId() + ", install id = " + core.getInstallId());
        System.out.println("test info = " + core.getTestInfo() + ", history = " + core.getHistory());
    }
}
