/*
 * Exercises the targeting engine's three-valued evaluation, where TRUE is a match, FALSE is a miss
 * and null means unknown, for groups, scalar, list, set, map and preference lookups. Conditions
 * are built through a reflected constructor, so they match what fromJson builds. They are
 * evaluated against an EvalContext assembled from the test's own attribute and flag maps. Each
 * test fills those maps before evaluating, and context() is rebuilt on every call, so a put is
 * visible to the next evaluation. The last tests cover JSON reporting and parsing of conditions,
 * bucketing and metadata version checks.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Targeting (condition evaluation, bucketing) and metadata parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * JUnit makes a new test instance per test method, so these two maps start empty in every test
     * and never leak values between tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Boolean> flags = new HashMap<>();

    // The metadata's JSON keys are emptied, so conditions are built as fromJson would build them.
    private static TargetingCondition cond(ValueType type, ValueProvider provider, Operator op, Object value)
            throws Exception {
        // Looks up the five-argument constructor by its exact parameter types; the task queue
        // argument is always passed as null here.
        Constructor<TargetingCondition> c = TargetingCondition.class.getDeclaredConstructor(
                ValueType.class, ValueProvider.class, Operator.class, Object.class, TaskQueue.class);
        // Lets newInstance call the constructor even when it is not public.
        c.setAccessible(true);
        return c.newInstance(type, provider, op, value, null);
    }

    /**
     * A SCALAR condition whose value comes from the attribute map entry with the given name, read
     * through StringSource.
     */
    private static TargetingCondition attr(String name, Operator op, Object value) throws Exception {
        return cond(ValueType.SCALAR, new StringSource(name), op, value);
    }

    /**
     * Children go in as an unmodifiable list; Arrays.asList accepts null items, which is how a
     * child that failed to parse is simulated.
     */
    private static TargetingCondition group(Operator op, TargetingCondition... children) throws Exception {
        return cond(ValueType.GROUP, null, op, Collections.unmodifiableList(Arrays.asList(children)));
    }

    /**
     * The attribute map is the second argument and the flag map the fourth; every other map and
     * list is a fresh empty one per call.
     */
    private EvalContext context() {
        return new EvalContext(new AppPreferences(app), attributes, new HashMap<String, Object>(), flags,
                Collections.<Map<String, Object>>emptyList(), new HashMap<String, java.util.Set<String>>(),
                new HashMap<String, Object>(), 7);
    }

    private Boolean eval(TargetingCondition c) {
        return c.evaluate(context());
    }

    /**
     * Groups follow three-valued logic: ALL is FALSE as soon as one child is FALSE, even beside an
     * unknown. ALL is unknown when nothing is FALSE but something is unknown. ANY mirrors this
     * with TRUE.
     */
    @Test
    public void groupsCombineThreeValuedResults() throws Exception {
        attributes.put("country", "DE");
        // Matches although the stored value is "DE", so EQUALS on strings ignores case.
        TargetingCondition yes = attr("country", Operator.EQUALS, "de");
        TargetingCondition no = attr("country", Operator.EQUALS, "fr");
        TargetingCondition unknown = attr("missing", Operator.EQUALS, "de");
        assertEquals(Boolean.TRUE, eval(yes));
        assertEquals(Boolean.FALSE, eval(no));
        assertNull(eval(unknown));

        assertEquals(Boolean.TRUE, eval(group(Operator.ALL, yes, yes)));
        assertNull(eval(group(Operator.ALL, yes, unknown)));
        assertEquals(Boolean.FALSE, eval(group(Operator.ALL, unknown, no)));
        assertEquals(Boolean.TRUE, eval(group(Operator.ANY, unknown, yes)));
        assertNull(eval(group(Operator.ANY, no, unknown)));
        assertEquals(Boolean.FALSE, eval(group(Operator.ANY, no, no)));
        assertEquals(Boolean.FALSE, eval(group(Operator.NOT, yes)));
        assertEquals(Boolean.TRUE, eval(group(Operator.NOT, no)));
        assertNull(eval(group(Operator.NOT, unknown)));
        // NOT takes exactly one condition; an empty group and a child that failed to parse are unknown
        assertNull(eval(group(Operator.NOT, yes, no)));
        // An ALL with no children is unknown, not vacuously TRUE.
        assertNull(eval(group(Operator.ALL)));
        assertNull(eval(group(Operator.ALL, yes, null)));
        // nested groups
        assertEquals(Boolean.TRUE, eval(group(Operator.ANY, no, group(Operator.NOT, group(Operator.ALL, yes, no)))));
        // UNDETERMINED and DETERMINED turn an unknown child into a definite answer instead of
        // passing the null up.
        assertEquals(Boolean.TRUE, eval(group(Operator.UNDETERMINED, unknown)));
        assertEquals(Boolean.FALSE, eval(group(Operator.DETERMINED, unknown)));
        assertEquals(Boolean.TRUE, eval(group(Operator.DETERMINED, no)));
        // an unknown result is no match
        assertEquals(new HashSet<>(Arrays.asList(no, unknown)),
                TargetingCondition.filterNotMatching(Arrays.asList(yes, no, unknown), context()));
    }

    /**
     * Scalar comparisons: strings compare without case, and numbers may arrive as Integer, Double
     * or numeric text. Anything that cannot be compared gives unknown instead of throwing.
     */
    @Test
    public void scalarOperatorsCompareStringsNumbersAndFlags() throws Exception {
        attributes.put("name", "Alice");
        attributes.put("count", 5);
        attributes.put("text", "10");
        attributes.put("version", "1.10");
        flags.put("beta", true);

        assertEquals(Boolean.TRUE, eval(attr("name", Operator.NOT_EQUALS, "bob")));
        // "ALICE" counts as equal to "Alice", so NOT_EQUALS is FALSE.
        assertEquals(Boolean.FALSE, eval(attr("name", Operator.NOT_EQUALS, "ALICE")));
        assertEquals(Boolean.TRUE, eval(attr("name", Operator.MATCHES, "al.*")));
        // "lic" occurs inside "Alice" yet does not match, so MATCHES requires the pattern to cover
        // the whole value.
        assertEquals(Boolean.FALSE, eval(attr("name", Operator.MATCHES, "lic")));
        assertEquals(Boolean.TRUE, eval(attr("name", Operator.NOT_MATCHES, "b.*")));
        // "(" is not a valid regular expression; the syntax error becomes unknown rather than an
        // exception.
        assertNull(eval(attr("name", Operator.MATCHES, "(")));
        // Ordering operators need numbers; two non-numeric strings give unknown.
        assertNull(eval(attr("name", Operator.GREATER_THAN, "a")));

        // a number against a number given as text, and text against a number
        assertEquals(Boolean.TRUE, eval(attr("count", Operator.EQUALS, "5")));
        assertEquals(Boolean.TRUE, eval(attr("count", Operator.GREATER_THAN, 4)));
        assertEquals(Boolean.FALSE, eval(attr("count", Operator.GREATER_THAN, 5)));
        assertEquals(Boolean.TRUE, eval(attr("count", Operator.GREATER_OR_EQUAL, 5)));
        assertEquals(Boolean.TRUE, eval(attr("count", Operator.LESS_THAN, 5.5)));
        assertEquals(Boolean.TRUE, eval(attr("count", Operator.LESS_OR_EQUAL, 5)));
        // 5 and 5.000000001 are treated as equal, so NOT_EQUALS is FALSE.
        assertEquals(Boolean.FALSE, eval(attr("count", Operator.NOT_EQUALS, 5.000000001)));
        // "10" > 9 holds only because the text is read as a number; compared as strings, "10"
        // sorts before "9".
        assertEquals(Boolean.TRUE, eval(attr("text", Operator.GREATER_THAN, 9)));
        // Text that does not parse as a number, or a null operand, leaves the comparison unknown.
        assertNull(eval(attr("count", Operator.EQUALS, "five")));
        assertNull(eval(attr("count", Operator.EQUALS, null)));
        // dotted versions are compared part by part with the (emptied) number pattern: unknown, no exception
        assertNull(eval(attr("version", Operator.GREATER_THAN, "1.9")));

        // BooleanSource reads the flag map; a flag that was never set, like "gamma" below, is
        // unknown rather than FALSE.
        assertEquals(Boolean.TRUE, eval(cond(ValueType.SCALAR, new BooleanSource("beta"), Operator.IS_TRUE, null)));
        assertNull(eval(cond(ValueType.SCALAR, new BooleanSource("gamma"), Operator.IS_TRUE, null)));
        // no value source at all, or an operator without a value type
        assertNull(eval(cond(ValueType.SCALAR, null, Operator.EQUALS, "x")));
        assertNull(eval(cond(ValueType.INVALID, new StringSource("name"), Operator.UNKNOWN, "x")));
    }

    /**
     * List, set and map operators. List membership compares items the way EQUALS does, without
     * case and across number and text. An unknown item or a missing attribute leaves the answer
     * unknown.
     */
    @Test
    public void listSetAndMapOperators() throws Exception {
        attributes.put("lang", "EN");
        attributes.put("level", "3");
        attributes.put("tags", new HashSet<>(Arrays.asList("y", "q")));
        Map<String, Object> entry = new HashMap<>();
        entry.put("k", "v");
        entry.put("other", 1);
        attributes.put("entries", Arrays.asList(Collections.singletonMap("k", "w"), entry));
        attributes.put("otherEntries", Arrays.asList(Collections.singletonMap("k", "w")));

        List<Object> langs = Arrays.<Object>asList("de", "en");
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LIST, new StringSource("lang"), Operator.IN_LIST, langs)));
        assertEquals(Boolean.FALSE, eval(cond(ValueType.LIST, new StringSource("lang"), Operator.NOT_IN_LIST, langs)));
        // "3" is found among the Integers 1 and 3, so text and numbers are compared numerically
        // inside lists too.
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LIST, new StringSource("level"), Operator.IN_LIST,
                Arrays.<Object>asList(1, 3))));
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LIST, new StringSource("lang"), Operator.NOT_IN_LIST,
                Arrays.<Object>asList("fr", "it"))));
        // an unreadable list item leaves a miss unknown
        assertNull(eval(cond(ValueType.LIST, new StringSource("lang"), Operator.NOT_IN_LIST,
                Arrays.<Object>asList("fr", null))));
        // An attribute absent from the map makes IN_LIST unknown, not FALSE.
        assertNull(eval(cond(ValueType.LIST, new StringSource("absent"), Operator.IN_LIST, langs)));

        // TRUE because "y" is in both {y, q} and {x, y}; with only "x" in common below, the answer
        // is FALSE.
        assertEquals(Boolean.TRUE, eval(cond(ValueType.SET, new StringSource("tags"), Operator.INTERSECTS,
                new HashSet<>(Arrays.asList("x", "y")))));
        assertEquals(Boolean.FALSE, eval(cond(ValueType.SET, new StringSource("tags"), Operator.INTERSECTS,
                Collections.singleton("x"))));

        Map<String, Object> wanted = Collections.<String, Object>singletonMap("k", "v");
        // The second entry holds k=v plus an extra key and still matches, so MAP_MATCHES needs
        // only the wanted pairs in some entry; otherEntries holds only k=w and misses.
        assertEquals(Boolean.TRUE, eval(cond(ValueType.MAP, new StringSource("entries"), Operator.MAP_MATCHES, wanted)));
        assertEquals(Boolean.FALSE, eval(cond(ValueType.MAP, new StringSource("otherEntries"), Operator.MAP_MATCHES,
                wanted)));
    }

    /**
     * LOOKUP conditions take their key from the condition value and read the default shared
     * preferences file, named after the package plus "_preferences".
     */
    @Test
    public void lookupOperatorsReadTheAppPreferences() throws Exception {
        // commit() writes synchronously, so the value is in place before the first evaluation.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("saved", "1").commit();
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LOOKUP, null, Operator.VALUE_PRESENT, "saved")));
        assertEquals(Boolean.FALSE, eval(cond(ValueType.LOOKUP, null, Operator.VALUE_MISSING, "saved")));
        assertEquals(Boolean.FALSE, eval(cond(ValueType.LOOKUP, null, Operator.HAS_KEY, "nope")));
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LOOKUP, null, Operator.NO_KEY, "nope")));
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LOOKUP, null, Operator.KNOWN_OPERATOR, "any")));
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LOOKUP, null, Operator.UNKNOWN_OPERATOR, "bogus")));
        // without a key name
        assertEquals(Boolean.TRUE, eval(cond(ValueType.LOOKUP, null, Operator.VALUE_MISSING, null)));
        assertEquals(Boolean.FALSE, eval(cond(ValueType.LOOKUP, null, Operator.HAS_KEY, null)));
    }

    @Test
    public void conditionsToAndFromJsonWithEmptiedKeys() throws Exception {
        // only value conditions are reported, each with the user's value (under the emptied key)
        attributes.put("country", "DE");
        TargetingCondition country = attr("country", Operator.EQUALS, "de");
        // Of the plain condition and the NOT group wrapping it, only one entry is reported, so
        // groups are not reported themselves.
        JSONArray reported = TargetingCondition.toJsonArrayFor(
                Arrays.asList(country, group(Operator.NOT, country)), context());
        assertEquals(1, reported.length());
        // The reported value is the user's raw "DE", not the lower-case value from the condition.
        assertEquals("DE", reported.getJSONObject(0).getString(""));

        // a value condition without a value source is reported without the user's value
        assertEquals(1, TargetingCondition.toJsonArrayFor(Collections.singletonList(
                cond(ValueType.SCALAR, null, Operator.EQUALS, "de")), context()).length());

        // no keys: no operator, so the condition can't be decided
        assertNull(TargetingCondition.fromJson(new JSONObject(), null).evaluate(context()));
        // the one emptied key names every value source at once
        try {
            // fromJson must throw JSONException here; returning normally fails the test.
            TargetingCondition.fromJson(new JSONObject().put("", "country"), null);
            fail("several value sources must be refused");
        } catch (JSONException expected) {
        }
    }

    /**
     * Bucketing returns null when it cannot place the user, as shown both without conditions and
     * when the hash condition fails.
     */
    @Test
    public void bucketingNeedsConditions() throws Exception {
        // A Targeting parsed from an empty object has no conditions, so bucket returns null.
        assertNull(Targeting.fromJson(new JSONObject(), null).bucket("0a1b", null));
        // with a hash condition the digest's (emptied) algorithm name is refused and caught
        Targeting hashed = Targeting.fromJson(new JSONObject().put("",
                new JSONArray().put(new JSONObject().put(HashedCondition.KEY, "seed"))), null);
        // The failure inside the hash condition does not escape bucket; it yields null.
        assertNull(hashed.bucket("0a1b", "custom"));
    }

    /**
     * Version 3 is refused with ConfigException before any other field is read. Version 4 gets
     * past that check and then fails with JSONException.
     */
    @Test
    public void metadataParseErrors() throws Exception {
        try {
            ExperimentMetadata.parse(new JSONObject().put("", 3), null);
            fail("version 3 must be refused");
        } catch (ConfigException expected) {
        }
        // version 4 passes the check; the one emptied key can't also hold the tracking-key list
        try {
            ExperimentMetadata.parse(new JSONObject().put("", 4), null);
            fail("no tracking keys");
        } catch (JSONException expected) {
        }
    }
}
