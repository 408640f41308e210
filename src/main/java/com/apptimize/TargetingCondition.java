/*
 * Parses targeting rules from JSON into a tree of conditions, evaluates them against an
 * EvalContext with a three-valued result (true, false, or null when the outcome cannot be
 * decided), and writes them back to JSON. fromJson picks at most one value source from the JSON
 * keys, maps the operator to a ValueType through the static operatorTypes table, and stores a
 * payload shaped by that type. evaluate dispatches on the same ValueType: scalar, list, set and
 * map conditions compare a provider's value, group conditions combine their child conditions, and
 * lookup conditions test keys in the context's AppPreferences. Other helpers expand URL templates
 * into concrete URLs, gather them across a condition tree, and compare version-like strings one
 * number at a time.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method shown here reassigns the instance fields after the private constructor, so a condition
 * built by fromJson keeps the same operator, provider and payload for every evaluation.
 */
public class TargetingCondition {
    static final String TAG;
    /**
     * Maps each operator to the ValueType that decides both which JSON key fromJson reads the
     * payload from and which branch evaluate takes; any operator missing from this map, UNKNOWN
     * included, gets INVALID.
     */
    private static final Map<Operator, ValueType> operatorTypes;
    private static final Pattern numberPattern;
    private static final String[] strings;
    public static boolean bailOut;
    /**
     * Handed to each ContextSource created in fromJson and passed down to every child condition
     * parsed from a group.
     */
    private TaskQueue environment;
    private Operator operator;
    private ValueProvider provider;
    /**
     * Shape depends on valueType: a list of child conditions (possibly holding nulls) for GROUP, a
     * list of String or Number items for LIST, a set of strings for SET, a string-valued map for
     * MAP, and a String or Number for SCALAR and LOOKUP.
     */
    private Object value;
    /**
     * Derived from the operator by valueTypeOf, never read from JSON directly.
     */
    private ValueType valueType;

    static {
        // Encrypted string table
        String[] table = new String[90];
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        strings = table;
        TAG = TargetingCondition.class.getSimpleName();

        // Which kind of value each operator works on
        operatorTypes = new HashMap<>();
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(Operator.MAP_MATCHES, ValueType.MAP);
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        // These operators carry nested child conditions rather than comparing a provided value.
        operatorTypes.put(Operator.ALL, ValueType.GROUP);
        operatorTypes.put(Operator.ANY, ValueType.GROUP);
        operatorTypes.put(Operator.NOT, ValueType.GROUP);
        operatorTypes.put(Operator.UNDETERMINED, ValueType.GROUP);
        operatorTypes.put(Operator.DETERMINED, ValueType.GROUP);
        // These use value as a key string, tested against the context's AppPreferences or, for the
        // two operator checks, parsed as an operator name.
        operatorTypes.put(Operator.VALUE_MISSING, ValueType.LOOKUP);
        operatorTypes.put(Operator.VALUE_PRESENT, ValueType.LOOKUP);
        operatorTypes.put(Operator.HAS_KEY, ValueType.LOOKUP);
        operatorTypes.put(Operator.NO_KEY, ValueType.LOOKUP);
        operatorTypes.put(Operator.KNOWN_OPERATOR, ValueType.LOOKUP);
        operatorTypes.put(Operator.UNKNOWN_OPERATOR, ValueType.LOOKUP);

        // compareVersions pulls successive matches of this pattern out of both strings, and each
        // match is parsed with Integer.parseInt.
        numberPattern = Pattern.compile(decode(""));
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so the keys
     * repeat every five characters, and interns the result so equal entries share one String
     * instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only fromJson calls this, after working out the value type and payload.
     */
    private TargetingCondition(ValueType valueType, ValueProvider provider, Operator operator, Object value, TaskQueue environment) {
        this.valueType = valueType;
        this.provider = provider;
        this.operator = operator;
        this.value = value;
        this.environment = environment;
    }

    public static TargetingCondition fromJson(JSONObject json, TaskQueue environment) throws JSONException {
        // Each source key is checked in turn and a later one overwrites an earlier provider, but
        // the count check at the end rejects JSON that names more than one source.
        ValueProvider provider = null;
        String attName = json.optString(strings[23], null);
        if (attName != null) {
            provider = new StringSource(attName);
        }

        String customName = json.optString(strings[24], null);
        if (customName != null) {
            provider = new NumberSource(customName);
        }

        String flagName = json.optString(strings[25], null);
        if (flagName != null) {
            provider = new BooleanSource(flagName);
        }

        String detailName = json.optString(strings[31], null);
        if (detailName != null) {
            provider = new ContextSource(detailName, environment);
        }

        String urlAttributeId = json.optString(strings[20], null);
        if (urlAttributeId != null) {
            provider = new UrlAttributeSource(urlAttributeId);
        }

        Operator operator = parseOperator(json.optString(strings[21]));
        // The value type follows from the operator alone, so an unrecognised operator gives
        // INVALID and the condition later evaluates to null.
        ValueType valueType = valueTypeOf(operator);
        Object value;
        if (valueType == ValueType.GROUP) {
            JSONArray jconds = json.optJSONArray(strings[30]);
            if (jconds != null) {
                List<TargetingCondition> conds = new ArrayList<>();

                // A child that fails to parse is stored as null in its slot, so positions are kept
                // and the group later treats that slot as undetermined.
                for (int i = 0; i != jconds.length(); ++i) {
                    try {
                        conds.add(fromJson(jconds.getJSONObject(i), environment));
                    } catch (Exception e) {
                        conds.add(null);
                    }
                }

                // Wrapped read-only so the stored payload cannot be changed through the list.
                value = Collections.unmodifiableList(conds);
            } else {
                value = null;
            }
        } else if (valueType == ValueType.LIST) {
            JSONArray jitems = json.optJSONArray(strings[18]);
            if (jitems != null) {
                List<Object> olist = new ArrayList<>();

                for (int i = 0; i != jitems.length(); ++i) {
                    if (jitems.isNull(i)) {
                        olist.add(null);
                    } else {
                        Object item = jitems.get(i);
                        // Items that are not strings or numbers, such as objects or booleans, are
                        // kept as null entries, which make list evaluation undetermined unless
                        // another item matches.
                        if (!(item instanceof String) && !(item instanceof Number)) {
                            olist.add(null);
                        } else {
                            olist.add(jitems.get(i));
                        }
                    }
                }

                value = Collections.unmodifiableList(olist);
            } else {
                value = null;
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray jitems = json.optJSONArray(strings[22]);
            if (jitems != null) {
                Set<String> coll = new HashSet<>();

                for (int i = 0; i != jitems.length(); ++i) {
                    if (jitems.isNull(i)) {
                        coll.add(null);
                    } else {
                        Object item = jitems.get(i);
                        // Numbers are stored through toString, so a JSON 5 becomes "5"; the set
                        // holds only strings or null, and intersection with the evaluated set uses
                        // equals on those strings.
                        if (item instanceof String) {
                            coll.add((String) jitems.get(i));
                        } else if (item instanceof Integer) {
                            coll.add(jitems.get(i).toString());
                        } else if (item instanceof Number) {
                            coll.add(jitems.get(i).toString());
                        } else {
                            coll.add(null);
                        }
                    }
                }

                value = Collections.unmodifiableSet(coll);
            } else {
                value = null;
            }
        } else if (valueType == ValueType.MAP && operator == Operator.MAP_MATCHES) {
            JSONObject obj = json.optJSONObject(strings[26]);
            if (obj != null) {
                // castValues narrows the map built from the JSON object to String values before it
                // is frozen.
                value = Collections.unmodifiableMap(Exceptions.castValues(JsonUtil.toMap(obj), String.class));
            } else {
                value = null;
            }
        } else if (valueType != ValueType.SCALAR && valueType != ValueType.LOOKUP) {
            AppLog.warning(TAG, strings[27]);
            value = json.opt(strings[32]);
        } else if (json.isNull(strings[28])) {
            value = null;
        } else {
            value = json.get(strings[29]);
            // JSON objects, arrays and booleans become null here; boolean comparisons in
            // compareValues instead expect a string value.
            if (!(value instanceof String) && !(value instanceof Number)) {
                value = null;
            }
        }

        // Runs after the payload is parsed: JSON carrying, for example, both the strings[23] and
        // strings[24] keys gives a count of 2 and throws instead of building a condition.
        if (Exceptions.countNonNull(attName, customName, flagName, detailName, urlAttributeId) > 1) {
            throw new JSONException(strings[19]);
        } else {
            return new TargetingCondition(valueType, provider, operator, value, environment);
        }
    }

    /**
     * Serialises the condition: the provider writes its own source key, the operator goes under
     * strings[70], and a non-null payload goes under a key chosen by its value type.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject attObj = new JSONObject();
        if (this.provider != null) {
            this.provider.writeTo(attObj);
        }

        // operatorName logs an error for UNKNOWN but still returns a name, so serialising never
        // stops on a bad operator.
        attObj.put(strings[70], operatorName(this.operator));
        if (this.value != null) {
            if (this.valueType == ValueType.GROUP) {
                List<TargetingCondition> candidates = (List<TargetingCondition>) this.value;
                JSONArray array = new JSONArray();

                for (TargetingCondition cand : candidates) {
                    // Null children are written as JSON null; parsing that back makes
                    // getJSONObject fail, and the catch in fromJson stores null again, so the slot
                    // survives a round trip.
                    if (cand == null) {
                        array.put(JSONObject.NULL);
                    } else {
                        array.put(cand.toJson());
                    }
                }

                attObj.put(strings[73], array);
            } else if (this.valueType == ValueType.LIST) {
                List<?> options = (List<?>) this.value;
                JSONArray array = new JSONArray();

                for (Object item : options) {
                    array.put(item);
                }

                attObj.put(strings[72], array);
            } else if (this.valueType == ValueType.SET) {
                Set<?> strVals = (Set<?>) this.value;
                JSONArray array = new JSONArray();

                for (Object strVal : strVals) {
                    array.put(strVal);
                }

                attObj.put(strings[71], array);
            } else if (this.valueType == ValueType.MAP && this.operator == Operator.MAP_MATCHES) {
                Map map = (Map) this.value;
                attObj.put(strings[75], new JSONObject(map));
            } else {
                // SCALAR, LOOKUP and INVALID payloads are written unchanged.
                attObj.put(strings[74], this.value);
            }
        }

        return attObj;
    }

    /**
     * Serialises each condition in list order.
     */
    public static JSONArray toJsonArray(List<TargetingCondition> conditions) throws JSONException {
        JSONArray array = new JSONArray();

        for (TargetingCondition cond : conditions) {
            array.put(cond.toJson());
        }

        return array;
    }

    /**
     * Returns null for every type except SCALAR and LOOKUP's siblings SCALAR and LIST; for those
     * it adds the value the provider currently yields next to the stored condition.
     */
    public JSONObject toJsonFiltered(EvalContext evalContext) throws JSONException {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST) {
            return null;
        } else {
            JSONObject filtered = this.toJson();
            // org.json removes the key when put is given null, so a condition without a provider
            // has no value entry; resolveValue may also report the missing value through the
            // provider.
            filtered.put(strings[56], this.provider == null ? null : this.resolveValue(evalContext));
            return filtered;
        }
    }

    /**
     * Keeps only conditions that evaluate to TRUE; false and undetermined results are left out.
     * TargetingCondition does not override equals or hashCode, so the set compares by identity and
     * only repeated references collapse.
     */
    public static Set<TargetingCondition> filterMatching(List<TargetingCondition> conditions, EvalContext context) {
        Set<TargetingCondition> matching = new HashSet<>();

        for (TargetingCondition cond : conditions) {
            Boolean matches = cond.evaluate(context);
            if (matches != null && matches) {
                matching.add(cond);
            }
        }

        return matching;
    }

    /**
     * The complement of filterMatching, so it holds both conditions that evaluated to false and
     * those that were undetermined; each condition is evaluated once inside filterMatching.
     */
    public static Set<TargetingCondition> filterNotMatching(List<TargetingCondition> conditions, EvalContext context) {
        Set<TargetingCondition> notMatching = new HashSet<>(conditions);
        notMatching.removeAll(filterMatching(conditions, context));
        return notMatching;
    }

    /**
     * Collects the filtered JSON of each condition, skipping those whose value type gives null
     * from toJsonFiltered.
     */
    public static JSONArray toJsonArrayFor(Collection<TargetingCondition> conditions, EvalContext evalContext) throws JSONException {
        JSONArray array = new JSONArray();

        for (TargetingCondition cond : conditions) {
            JSONObject filtered = cond.toJsonFiltered(evalContext);
            if (filtered != null) {
                array.put(filtered);
            }
        }

        return array;
    }

    /**
     * Returns TRUE or FALSE when the condition can be decided and null otherwise; callers must
     * treat null as distinct from false.
     */
    public Boolean evaluate(EvalContext context) {
        if (this.valueType == ValueType.INVALID) {
            AppLog.warning(TAG, strings[35]);
            return null;
        } else if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            Boolean enabled;
            if (this.provider == null) {
                AppLog.info(TAG, strings[33]);
                enabled = null;
            } else {
                // Asked before the value is resolved; this flag decides whether string comparisons
                // use version ordering or case-insensitive equality.
                boolean present = this.provider.comparesAsVersion(context);
                Object eval = this.resolveValue(context);
                // A missing provided value leaves all four comparing types undetermined rather
                // than false.
                if (eval == null) {
                    enabled = null;
                } else if (this.valueType == ValueType.SCALAR) {
                    enabled = this.evaluateStringValue(eval, present);
                } else if (this.valueType == ValueType.LIST) {
                    enabled = this.evaluateListContains(eval, present);
                } else if (this.valueType == ValueType.SET) {
                    enabled = this.evaluateSetIntersects(eval);
                } else {
                    enabled = this.evaluateMapMatch(eval);
                }
            }

            return enabled;
        } else if (this.valueType == ValueType.GROUP) {
            return this.evaluateGroup(context);
        } else if (this.valueType == ValueType.LOOKUP) {
            // Lookup conditions ignore the provider and read the context's persisted preferences
            // instead.
            return this.evaluateWith(context.getLookup());
        } else {
            AppLog.error(TAG, strings[34] + this.valueType);
            return null;
        }
    }

    /**
     * Guards the type, then defers to compareValues with the stored scalar target.
     */
    private Boolean evaluateStringValue(Object eval, boolean present) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        } else if (eval == null) {
            AppLog.warning(TAG, strings[45]);
            return null;
        } else {
            return compareValues(eval, this.operator, this.value, present);
        }
    }

    /**
     * Coerces mismatched string and number operands toward numbers, then dispatches on the
     * evaluated value's type; any pairing it cannot compare gives null.
     */
    private static Boolean compareValues(Object eval, Operator operator, Object value, boolean present) {
        if (eval == null) {
            return null;
        }

        // Example: eval 7 with value "7.0" turns value into 7.0 and compares numerically; value
        // "abc" stays a String, reaches the number branch below, and yields null.
        if (eval instanceof Number && value instanceof String) {
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        }

        // Example: eval "3" with value 2 becomes 3.0 against 2.0; if eval does not parse it stays
        // a String and the string branch logs and returns null.
        if (eval instanceof String && value instanceof Number) {
            try {
                eval = Double.valueOf((String) eval);
            } catch (NumberFormatException ignored) {
            }
        }

        if (eval instanceof String) {
            if (value == null) {
                AppLog.error(TAG, strings[89]);
                return null;
            }
            if (!(value instanceof String)) {
                AppLog.error(TAG, strings[84] + value + strings[80] + value.getClass() + strings[86]);
                return null;
            }
            return compareStrings((String) eval, operator, (String) value, present);
        }

        if (eval instanceof Number) {
            if (value == null) {
                AppLog.error(TAG, strings[85]);
                return null;
            }
            if (!(value instanceof Number)) {
                AppLog.error(TAG, strings[81] + value + strings[83] + value.getClass() + strings[79]);
                return null;
            }
            return compareNumbers(((Number) eval).doubleValue(), operator, ((Number) value).doubleValue());
        }

        // IS_TRUE without a target value returns the boolean itself.
        if (eval instanceof Boolean && value == null && operator == Operator.IS_TRUE) {
            return (Boolean) eval;
        }

        // Any other boolean pairing, or an eval of some other type, is undetermined.
        if (!(eval instanceof Boolean) || !(value instanceof String)) {
            return null;
        }

        // Two table strings are mapped to true and false; any other text is rejected with null.
        if (value.equals(strings[87])) {
            value = true;
        } else if (value.equals(strings[88])) {
            value = false;
        } else {
            AppLog.error(TAG, strings[82] + value);
            return null;
        }

        return compareBooleans((Boolean) eval, operator, (Boolean) value);
    }

    /**
     * Only EQUALS is supported for booleans; every other operator logs and gives null.
     */
    private static Boolean compareBooleans(boolean eval, Operator operator, boolean value) {
        AppLog.verbose(TAG, strings[1] + operatorName(operator) + strings[3] + eval + strings[0] + value);
        if (operator == Operator.EQUALS) {
            return eval == value;
        } else {
            AppLog.error(TAG, strings[2] + operator);
            return null;
        }
    }

    /**
     * Compares with a fixed tolerance: eval 3.0 against value 3.000000001 gives delta -1e-9, so
     * EQUALS and GREATER_OR_EQUAL are true while GREATER_THAN and LESS_THAN are false.
     */
    private static Boolean compareNumbers(double eval, Operator operator, double value) {
        AppLog.verbose(TAG, strings[78] + operatorName(operator) + strings[76] + eval + strings[77] + value);
        double delta = eval - value;
        // Tolerance for floating point comparison
        double epsilon = 1.0E-8;
        if (operator == Operator.EQUALS) {
            return Math.abs(delta) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(delta) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return delta > epsilon;
        } else if (operator == Operator.GREATER_OR_EQUAL) {
            return delta > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return delta < -epsilon;
        } else {
            // Non-ordering operators, such as MATCHES on numbers, give null.
            return operator == Operator.LESS_OR_EQUAL ? delta < epsilon : null;
        }
    }

    /**
     * Regex operators run whatever present says; otherwise present chooses between version
     * ordering and case-insensitive equality.
     */
    private static Boolean compareStrings(String eval, Operator operator, String value, boolean present) {
        AppLog.verbose(TAG, strings[47] + operatorName(operator) + strings[50] + eval + strings[48] + value);
        if (operator == Operator.MATCHES) {
            return matchesRegex(eval, value);
        } else if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(eval, value);
            if (matches == null) {
                return null;
            } else {
                // A bad pattern stays null instead of being negated, so NOT_MATCHES never turns a
                // syntax error into true.
                return matches == false;
            }
        } else if (!present) {
            if (operator == Operator.EQUALS) {
                return eval.toLowerCase().equals(value.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !eval.toLowerCase().equals(value.toLowerCase());
            } else {
                return null;
            }
        } else {
            // compareVersions parses each numeric run with Integer.parseInt, which throws
            // NumberFormatException for a run too large for an int; that case is logged and gives
            // null.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(eval, value) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(eval, value) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(eval, value) > 0;
                } else if (operator == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(eval, value) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(eval, value) < 0;
                } else {
                    return operator == Operator.LESS_OR_EQUAL ? compareVersions(eval, value) <= 0 : null;
                }
            } catch (NumberFormatException e) {
                AppLog.errorWithThrowable(TAG, strings[49], e);
                return null;
            }
        }
    }

    /**
     * Compiles the target case-insensitively on each call and requires the whole value to match,
     * not just a part of it; a syntax error gives null.
     */
    private static Boolean matchesRegex(String eval, String pattern) {
        try {
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(eval).matches();
        } catch (PatternSyntaxException e) {
            AppLog.info(TAG, strings[44] + pattern);
            return null;
        }
    }

    /**
     * Walks the tree depth first: groups recurse into their non-null children, and every other
     * condition adds the URL it builds, if any.
     */
    private void collectAttributeNames(Set<String> names, EvalContext context) throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        if (this.value != null && this.valueType == ValueType.GROUP) {
            List<TargetingCondition> candidates = (List<TargetingCondition>) this.value;

            for (TargetingCondition cond : candidates) {
                if (cond != null) {
                    cond.collectAttributeNames(names, context);
                }
            }

        } else {
            // A null name means this condition has no URL attribute; the set keeps each built URL
            // once even when several conditions share it.
            String name = this.getAttributeName(context);
            if (name != null && "".compareTo(name) != 0) {
                names.add(name);
            }
        }
    }

    /**
     * Despite its name, returns a fully built URL: the template for the provider's attribute id,
     * filled from the context's attributes and tagged with its object id.
     */
    private String getAttributeName(EvalContext evalContext) throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        if (!(this.provider instanceof UrlAttributeSource)) {
            return null;
        } else {
            String attrId = ((UrlAttributeSource) this.provider).attributeId;
            String attName = null;
            if (attrId != null) {
                // Templates come from the context metadata, keyed by attribute id.
                attName = (String) evalContext.getMetadata().getUrlTemplates().get(attrId);
            }

            if (attName == null) {
                // A missing id or template throws, which aborts the whole getAttributeNames walk
                // rather than skipping the condition.
                throw new ConfigException(strings[53]);
            } else {
                return buildUrl(attName, evalContext.getAttributes(), evalContext.getObjectId());
            }
        }
    }

    /**
     * Returns null when any placeholder has no value in attributes; otherwise appends the object
     * id as a query parameter named strings[67].
     */
    public static String buildUrl(String urlTemplate, Map<String, Object> attributes, int objectId) throws MalformedURLException, UnsupportedEncodingException {
        String structStr = substitutePlaceholders(urlTemplate, attributes);
        if (structStr == null) {
            return null;
        } else {
            URL url = appendQueryParams(new URL(structStr), strings[67], Integer.toString(objectId));
            return url.toString();
        }
    }

    /**
     * Replaces each match of the strings[69] pattern, keyed by its first group, with the
     * URL-encoded value from the map, and returns null as soon as one key has no value.
     */
    static String substitutePlaceholders(String template, Map<String, Object> values) throws UnsupportedEncodingException {
        String structStr = template;
        Pattern pattern = Pattern.compile(strings[69]);
        Matcher matcher = pattern.matcher(structStr);

        while (matcher.find()) {
            Object dep = values.get(matcher.group(1));
            if (dep == null) {
                return null;
            }

            // URLEncoder escapes '$' and '\\', so replaceFirst cannot read the value as a group
            // reference.
            String encoded = URLEncoder.encode(dep.toString(), strings[68]);
            // replaceFirst resets the matcher and replaces the first match in the whole string,
            // which is the current placeholder because earlier ones are already gone.
            structStr = matcher.replaceFirst(encoded);
            // After replaceFirst, start(0) is where the replaced match began; a placeholder at
            // index 10 replaced by 3 encoded characters resumes the search at 13, so inserted text
            // is never scanned again.
            int first = matcher.start(0) + encoded.length();
            matcher = pattern.matcher(structStr);
            matcher.region(first, structStr.length());
        }

        return structStr;
    }

    /**
     * Builds a suffix from a prefix, the encoded name and the encoded value, appends it to the
     * full URL text and parses the result again, which can throw MalformedURLException.
     */
    static URL appendQueryParams(URL baseUrl, String paramName, String paramValue) throws MalformedURLException, UnsupportedEncodingException {
        String query = baseUrl.getQuery();
        // The prefix depends on whether the base URL already carries a non-empty query.
        String prefix = query != null && query.length() != 0 ? "" : "";
        String suffix = prefix + URLEncoder.encode(paramName.toString(), strings[17]) + "" + URLEncoder.encode(paramValue.toString(), strings[16]);
        return new URL(baseUrl.toString() + suffix);
    }

    /**
     * Public entry point for collectAttributeNames; it may throw configuration or URL errors from
     * any condition in the tree.
     */
    public Set<String> getAttributeNames(EvalContext context) throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        Set<String> names = new HashSet<>();
        this.collectAttributeNames(names, context);
        return names;
    }

    /**
     * Compares numeric runs pairwise from the left and returns -1, 0 or 1; a side with no runs
     * left counts as 0, so runs 1,2 against 1,2,0 are equal, and 1,10 against 1,9 gives 1 at the
     * second pair.
     */
    static int compareVersions(String first, String second) {
        Matcher firstMatcher = numberPattern.matcher(first);
        Matcher secondMatcher = numberPattern.matcher(second);
        boolean firstHasMore = true;
        boolean secondHasMore = true;

        // Keeps going until both sides run out, so the longer string's extra runs are still
        // compared against 0.
        while (firstHasMore || secondHasMore) {
            int firstVal = 0;
            firstHasMore = firstMatcher.find();
            if (firstHasMore) {
                firstVal = Integer.parseInt(firstMatcher.group());
            }

            int secondVal = 0;
            secondHasMore = secondMatcher.find();
            if (secondHasMore) {
                secondVal = Integer.parseInt(secondMatcher.group());
            }

            if (firstVal < secondVal) {
                return -1;
            }

            if (firstVal > secondVal) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Returns TRUE, FALSE or null for IN_LIST and inverts it for NOT_IN_LIST; a match anywhere
     * wins, otherwise any null item or undecidable comparison leaves the result undetermined.
     */
    private Boolean evaluateListContains(Object eval, boolean present) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List<?> valueList = (List<?>) this.value;
            if (eval == null) {
                AppLog.warning(TAG, strings[6]);
                return null;
            } else {
                AppLog.verbose(TAG, strings[10] + operatorName(this.operator) + strings[4] + eval + strings[11] + valueList);
                // Starts FALSE; null items and failed comparisons downgrade it to null, but a
                // later match still sets TRUE and stops the scan.
                Boolean matched = Boolean.FALSE;

                for (Object candidate : valueList) {
                    if (candidate == null) {
                        matched = null;
                        AppLog.verbose(TAG, strings[5] + eval + strings[8]);
                    } else if (eval.equals(candidate)) {
                        matched = Boolean.TRUE;
                        AppLog.verbose(TAG, strings[7] + eval + strings[9] + candidate);
                        break;
                    } else {
                        // Coercion lets eval 5 match item "5" as 5.0 against 5.0; with present
                        // set, string items compare as versions.
                        Boolean isEqual = compareValues(eval, Operator.EQUALS, candidate, present);
                        if (isEqual == null) {
                            matched = null;
                        } else if (isEqual) {
                            matched = Boolean.TRUE;
                            break;
                        }
                    }
                }

                Boolean enabled;
                // Example: list ["b", null] with eval "a" ends as null; list ["b"] gives FALSE,
                // which NOT_IN_LIST turns into TRUE.
                if (matched == null) {
                    enabled = null;
                } else if (this.operator == Operator.NOT_IN_LIST) {
                    enabled = !matched;
                } else if (this.operator == Operator.IN_LIST) {
                    enabled = matched;
                } else {
                    enabled = null;
                }

                return enabled;
            }
        }
    }

    /**
     * Expects the provided value to be a Set; returns TRUE when it shares at least one element
     * with the stored set, judged by equals.
     */
    private Boolean evaluateSetIntersects(Object eval) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            Set<?> valueSet = (Set<?>) this.value;
            if (eval == null) {
                AppLog.warning(TAG, strings[14]);
                return null;
            } else {
                AppLog.verbose(TAG, strings[12] + operatorName(this.operator) + strings[15] + eval + strings[13] + valueSet);
                Set<?> evalSet = (Set<?>) eval;
                // Works on a copy because retainAll mutates, and the stored set is read-only.
                Set<Object> hasCommon = new HashSet<>(valueSet);
                hasCommon.retainAll(evalSet);
                return new Boolean(!hasCommon.isEmpty());
            }
        }
    }

    /**
     * Expects the provided value to be a list of maps and returns true at the first entry whose
     * countMatches result against the stored map is non-negative; an empty list gives false.
     */
    private Boolean evaluateMapMatch(Object eval) {
        if (this.valueType != ValueType.MAP) {
            throw new IllegalStateException();
        } else if (this.operator != Operator.MAP_MATCHES) {
            AppLog.info(TAG, strings[65] + this.operator);
            return null;
        } else if (this.value == null) {
            return null;
        } else {
            Map table = (Map) this.value;
            List<Map> entries = (List<Map>) eval;
            if (eval == null) {
                AppLog.warning(TAG, strings[62]);
                return null;
            } else {
                AppLog.verbose(TAG, strings[64] + operatorName(this.operator) + strings[66] + eval + strings[63] + table);
                PropertyMap expected = new PropertyMap(table);

                for (Map entry : entries) {
                    if (expected.countMatches(new PropertyMap(entry), new CompareConfig()) >= 0) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Combines child results with three-valued logic; an empty or missing child list gives null.
     */
    private Boolean evaluateGroup(EvalContext context) {
        if (this.valueType != ValueType.GROUP) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List<TargetingCondition> conditions = (List<TargetingCondition>) this.value;
            if (conditions.size() < 1) {
                AppLog.debug(TAG, strings[39]);
                return null;
            } else if (this.operator == Operator.ALL) {
                // ALL: any FALSE child returns FALSE at once; otherwise a null or undetermined
                // child makes the result null, so [true, null, false] is FALSE and [true, null] is
                // null.
                Boolean matches = Boolean.TRUE;

                for (TargetingCondition cond : conditions) {
                    if (cond == null) {
                        matches = null;
                    } else {
                        Boolean condMatch = cond.evaluate(context);
                        if (condMatch == null) {
                            matches = null;
                        } else if (!condMatch) {
                            return Boolean.FALSE;
                        }
                    }
                }

                return matches;
            } else if (this.operator == Operator.ANY) {
                // ANY mirrors ALL: any TRUE child returns TRUE at once, and [false, null] is null.
                Boolean matches = Boolean.FALSE;

                for (TargetingCondition cond : conditions) {
                    if (cond == null) {
                        matches = null;
                    } else {
                        Boolean condMatch = cond.evaluate(context);
                        if (condMatch == null) {
                            matches = null;
                        } else if (condMatch) {
                            return Boolean.TRUE;
                        }
                    }
                }

                return matches;
            } else if (this.operator == Operator.NOT) {
                // NOT needs exactly one child and negates it, keeping null as null.
                if (conditions.size() != 1) {
                    AppLog.error(TAG, strings[38]);
                    return null;
                } else {
                    TargetingCondition condition = conditions.get(0);
                    if (condition == null) {
                        return null;
                    } else {
                        Boolean matched = condition.evaluate(context);
                        return matched == null ? null : !matched;
                    }
                }
            } else if (this.operator != Operator.UNDETERMINED && this.operator != Operator.DETERMINED) {
                return null;
            } else if (conditions.size() != 1) {
                AppLog.error(TAG, strings[40] + operatorName(this.operator) + strings[41]);
                return null;
            } else {
                // DETERMINED is true when the single child yields TRUE or FALSE; UNDETERMINED is
                // true when the child is missing or yields null.
                TargetingCondition condition = conditions.get(0);
                if (condition == null) {
                    return this.operator == Operator.UNDETERMINED;
                } else {
                    Boolean matches = condition.evaluate(context);
                    return matches == null ? this.operator == Operator.UNDETERMINED : this.operator != Operator.UNDETERMINED;
                }
            }
        }
    }

    /**
     * Treats the payload as a preference key; without a string payload the negative operators
     * count as true and the positive ones as false.
     */
    private Boolean evaluateWith(AppPreferences persisted) {
        if (this.value != null && this.value instanceof String) {
            String key = (String) this.value;
            if (this.operator == Operator.VALUE_MISSING) {
                return lookupValue(key, persisted) == null;
            } else if (this.operator == Operator.VALUE_PRESENT) {
                return lookupValue(key, persisted) != null;
            } else if (this.operator == Operator.HAS_KEY) {
                return hasKey(key, persisted);
            } else if (this.operator == Operator.NO_KEY) {
                return !hasKey(key, persisted);
            } else if (this.operator == Operator.KNOWN_OPERATOR) {
                // These two operators test the stored key text as an operator name; parseOperator
                // also logs unknown names.
                return parseOperator(key) != Operator.UNKNOWN;
            } else if (this.operator == Operator.UNKNOWN_OPERATOR) {
                return parseOperator(key) == Operator.UNKNOWN;
            } else {
                AppLog.error(TAG, strings[61] + operatorName(this.operator));
                return null;
            }
        } else if (this.operator != Operator.VALUE_MISSING && this.operator != Operator.NO_KEY && this.operator != Operator.UNKNOWN_OPERATOR) {
            if (this.operator == Operator.VALUE_PRESENT || this.operator == Operator.HAS_KEY || this.operator == Operator.KNOWN_OPERATOR) {
                return Boolean.FALSE;
            } else {
                AppLog.error(TAG, strings[60] + operatorName(this.operator));
                return null;
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Only the four comparing types may ask the provider for a value; a null result is reported
     * through the provider before being returned.
     */
    private Object resolveValue(EvalContext context) {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST && this.valueType != ValueType.MAP && this.valueType != ValueType.SET) {
            throw new IllegalStateException(strings[46]);
        } else {
            Object eval = this.provider.getValue(context);
            if (eval == null) {
                this.provider.reportMissingValue();
            }

            return eval;
        }
    }

    /**
     * Returns null for an absent key, a stored null, or a read that throws a RuntimeException, so
     * VALUE_MISSING is true in all three cases.
     */
    private static Object lookupValue(String key, AppPreferences persisted) {
        if (!hasKey(key, persisted)) {
            return null;
        }

        try {
            Object stored = persisted.get(key);
            if (stored == null) {
                AppLog.debug(TAG, strings[58] + key);
            }
            return stored;
        } catch (RuntimeException e) {
            AppLog.errorWithThrowable(TAG, strings[59] + key, e);
            AppLog.debug(TAG, strings[57] + key);
            return null;
        }
    }

    /**
     * Logs at debug level when the key is absent, then returns whether contains found it.
     */
    private static boolean hasKey(String key, AppPreferences persisted) {
        boolean present = persisted.contains(key);
        if (!present) {
            AppLog.debug(TAG, strings[43] + key + strings[42]);
        }

        return present;
    }

    /**
     * Never returns null for a name Operator.fromString maps to UNKNOWN; it logs and returns
     * UNKNOWN, which valueTypeOf then maps to INVALID.
     */
    static Operator parseOperator(String operatorName) {
        Operator operator = Operator.fromString(operatorName);
        if (operator == Operator.UNKNOWN) {
            AppLog.info(TAG, strings[55] + operatorName + strings[54]);
        }

        return operator;
    }

    /**
     * Logs an error for UNKNOWN but still returns its text, so serialising and logging carry on.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            AppLog.error(TAG, strings[51] + operator + strings[52]);
        }

        return operator.toString();
    }

    /**
     * Operators absent from operatorTypes are logged and given INVALID, which evaluate later
     * answers with null.
     */
    static ValueType valueTypeOf(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        } else {
            AppLog.error(TAG, strings[36] + operator + strings[37]);
            return ValueType.INVALID;
        }
    }
}
