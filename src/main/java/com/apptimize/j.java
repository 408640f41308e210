package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class j {
    private static final String logTag = j.class.getSimpleName();
    public static String sdkPrefix;

    private final ik experimentStore;
    private final b6 tracker;
    private final oa sdkContext;
    private final Context appContext;
    private final String appKey;
    private final hd primaryExecutor;
    private final hd secondaryExecutor;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(toChars(encoded[index]));
        }
        sdkPrefix = decode(toChars(""));
    }

    static final Set<String> allowedPropertyKeys;

    static {
        Set<String> tempKeys = new HashSet<String>();
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        tempKeys.add(decode(toChars("")));
        allowedPropertyKeys = Collections.unmodifiableSet(tempKeys);
    }

    static final Map<String, String> platformMap;

    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put(decode(toChars("")), decode(toChars("")));
        tempMap.put(decode(toChars("")), decode(toChars("")));
        platformMap = Collections.unmodifiableMap(tempMap);
    }

    static final Map<String, String> environmentMap;

    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(decode(toChars("")), decode(toChars("")));
        tempMap.put(decode(toChars("")), decode(toChars("")));
        environmentMap = Collections.unmodifiableMap(tempMap);
    }

    static final Map<String, String> regionMap;

    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(decode(toChars("")), decode(toChars("")));
        tempMap.put(decode(toChars("")), decode(toChars("")));
        regionMap = Collections.unmodifiableMap(tempMap);
    }

    public j(final ik store, final b6 tracker, final oa sdkContext, Context applicationContext,
             String appKey, hd primaryExecutor,
             hd secondaryExecutor, ApptimizeOptions options, Properties properties, boolean enabled
    ) {
        int flag = oa.e;
        this.experimentStore = store;
        this.tracker = tracker;
        this.sdkContext = sdkContext;
        this.appContext = applicationContext;
        this.appKey = appKey;
        this.primaryExecutor = primaryExecutor;
        this.secondaryExecutor = secondaryExecutor;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;

        if (flag != 0) {
            je.a = !je.a;
        }
    }

    public static RuntimeException runTestMethod(ApptimizeTest obj, d7 variable, String testMethod, ik store) {
        int flag = oa.e;
        String defaultMethodName = strings[43];
        try {
            if (variable != null) {
                defaultMethodName = variable.j();
            }

            // Look up the method to run.
            Method method;
            try {
                method = obj.getClass().getMethod(defaultMethodName);
            } catch (NoSuchMethodException ex) {
                method = null;
                // Retry with an alternate spelling of the method name.
                String fallbackMethodName = null;
                String testName = defaultMethodName;
                if (defaultMethodName.contains(strings[60])) {
                    fallbackMethodName = defaultMethodName.replace(strings[57], strings[39]);
                } else if (defaultMethodName.contains(strings[64])) {
                    fallbackMethodName = defaultMethodName.replace(strings[35], strings[66]);
                    testName = fallbackMethodName;
                }

                if (fallbackMethodName != null) {
                    try {
                        method = obj.getClass().getMethod(fallbackMethodName);
                        defaultMethodName = fallbackMethodName;
                    } catch (NoSuchMethodException noSuchMethodException) {
                        method = null;
                    }
                }

                if (method == null) {
                    um.p(logTag, strings[49] + testName + strings[61] + testMethod + strings[52]);
                    defaultMethodName = strings[45];
                    obj.baseline();
                    return null;
                }
            }

            if (variable != null) {
                um.f(logTag, strings[51] + testMethod + strings[50] + defaultMethodName + strings[63]);
            }

            Class<?>[] checked_exceptions = method.getExceptionTypes();

            for (Class<?> exc_type : checked_exceptions) {
                if (!(RuntimeException.class).isAssignableFrom(exc_type)) {
                    um.p(logTag, strings[36] + defaultMethodName +
                            strings[65] + testMethod + strings[59]);
                    defaultMethodName = strings[58];
                    obj.baseline();
                    return null;
                }
                if (flag != 0) {
                    break;
                }
            }


            try {
                if (variable != null && store != null) {
                    store.e(d9.a(strings[41], null, testMethod));
                }
                method.invoke(obj);
                return null;
            } catch (IllegalAccessException e) {
                um.d(logTag, strings[42] + defaultMethodName +
                        strings[37] + testMethod + strings[38], e);
                defaultMethodName = strings[47];
                obj.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    um.d(logTag, strings[44] + defaultMethodName +
                            strings[46] + testMethod + strings[55], e);
                    return (RuntimeException) e.getCause();
                } else {
                    um.d(logTag,
                            strings[62] + defaultMethodName +
                                    strings[56] + testMethod + strings[54],
                            e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            um.d(logTag, strings[53] + defaultMethodName + strings[48] + testMethod + strings[40], e);
            return e;
        }
    }

    public RuntimeException runTest(final String testMethod, final ApptimizeTest obj) {
        d7 variable = null;
        try {
            final String testName = d9.a(
                    strings[6],
                    null,
                    testMethod);
            final dj var = experimentStore.f(testName);
            if (var == null) {
                um.d(logTag, strings[8] + testMethod + strings[9]);
            }
            if (var != null || oa.e != 0) {
                if (var instanceof d7) {
                    variable = (d7) var;
                } else {
                    um.f(logTag, strings[7] + testMethod + strings[5]);
                }
            }

        } catch (Exception ex) {
            final String errMessage = strings[10];
            um.g(logTag, errMessage, ex);
            try {
                obj.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                return baselineException;
            }
        }
        return runTestMethod(obj, variable, testMethod, this.experimentStore);
    }

    public ik getExperimentStore() {
        return experimentStore;
    }

    public b6 getTracker() {
        return tracker;
    }

    public dl getSessionState() {
        return this.sdkContext.g();
    }

    public void removeValue(String valueName) {
        experimentStore.d(valueName);
    }

    public void setNumericValue(String key, double value) {
        experimentStore.a(key, value);
    }

    public void addNumericValue(String key, double value) {
        experimentStore.b(key, value);
    }

    public void trackEvent(String eventName, e0 eventType, Map<String, Object> map) {
        final Map<String, Object> metadata = new HashMap<>(map.size());

        for (String map_key : map.keySet()) {
            Object map_value = map.get(map_key);
            metadata.put(map_key, map_value);
        }

        experimentStore.b(eventName, eventType, metadata);
    }

    public <T> T getVariableValue(final ApptimizeVar<T> varSource) {
        T currentValue = (T) b3.c(varSource);
        final String varName = b3.e(varSource);
        dj var = this.experimentStore.f(varName);

        if (var == null) {
            um.d(logTag, strings[23] + d9.a(varName) +
                    strings[26]);
            return currentValue;

        }
        if (!var.c().equals(b3.a(varSource))) {
            um.p(logTag, strings[21] + d9.a(varName) +
                    strings[30] + var.c() + strings[29]);
            sdkContext.d().a(dm.v);

            return currentValue;

        }

        String codeBlockName = b3.d(varSource);

        if (codeBlockName != null) {
            if (var instanceof d0) {
                String remoteBlockName = ((d0) var).i();

                if (!codeBlockName.equals(remoteBlockName)) {
                    um.p(logTag, strings[22] + d9.a(varName) +
                            strings[24] + remoteBlockName + strings[31]);
                    sdkContext.d().a(dm.v);

                    return currentValue;
                }
            } else {
                um.p(logTag, strings[25] + d9.a(varName) +
                        strings[32]);
                sdkContext.d().a(dm.v);

                return currentValue;
            }
        }

        this.experimentStore.e(varName);
        Object resolvedValue;
        if (var.g()) {
            resolvedValue = currentValue;
            if (oa.e != 0) {
                resolvedValue = var.h();
            }
        } else {
            resolvedValue = var.h();
        }
        um.f(logTag, strings[27] + d9.a(varName) + strings[28] + resolvedValue + "");


        return (T) resolvedValue;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.experimentStore.a(attributes);

        b6 tracker = this.getTracker();

        if (tracker != null) {
            tracker.c();
        }
    }

    public void setUserAttribute(final s6 attrGroup, String key, Object value) {
        this.experimentStore.a(attrGroup, key, value);

        b6 tracker = this.getTracker();

        if (tracker != null) {
            tracker.c();
        }

    }

    public void setUserAttributes(final s6 attrGroup, Map<String, Object> attributes) {
        this.experimentStore.a(attrGroup, attributes);

        b6 tracker = this.getTracker();

        if (tracker != null) {
            tracker.c();
        }
    }

    public void clearAttributes(final s6 attrGroup) {
        this.experimentStore.a(attrGroup);

        b6 tracker = this.getTracker();

        if (tracker != null) {
            tracker.c();
        }
    }

    public Map<String, Object> getAttributes(final s6 group) {
        return this.experimentStore.b(group);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return this.experimentStore.g();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.experimentStore.t();
    }

    public void setUserId(final String userId) {
        iz.a(strings[4] + (userId == null ? strings[3] : userId));

        q1.a(appContext, userId);

        experimentStore.b(userId);
    }

    public String getDeviceId() {
        return experimentStore.c();
    }

    public String getInstallId() {

        return experimentStore.w();
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentStore.a(listener);
    }

    public void setOnTestRunListener(Apptimize.OnTestRunListener listener) {
        experimentStore.a(listener);
    }

    public void setOnTestEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        experimentStore.a(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentStore.b(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentStore.a(listener);
    }

    public static void validateProperties(Properties props) {
        int flag = oa.e;
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = props.getProperty(key);
            if (value == null || !allowedPropertyKeys.contains(key)) {
                throw new ci(strings[33] + key);
            }
            props.setProperty(key, value.trim());
            if (flag != 0) {
                break;
            }
        }
    }

    private static String resolveProperty(Properties props, String propName, Map<String, String> mapToReference) {
        if (!props.containsKey(propName)) {
            return null;
        }
        String value = props.getProperty(propName);
        if (!mapToReference.containsKey(value)) {
            throw new ci(strings[71] + propName + strings[72] + value);
        }
        return mapToReference.get(value);
    }

    public static String getPlatformName(Properties props) {
        if (props.containsKey(strings[16])) {
            return props.getProperty(strings[17]);
        }
        return resolveProperty(props, strings[15], platformMap);
    }

    public static String getEnvironmentName(Properties props) {
        if (props.containsKey(strings[68])) {
            return props.getProperty(strings[69]);
        }
        return resolveProperty(props, strings[67], environmentMap);

    }

    public static String getRegionName(Properties props) {
        if (props.containsKey(strings[12])) {
            return props.getProperty(strings[13]);
        }
        return resolveProperty(props, strings[14], regionMap);
    }

    public static Long getRefreshInterval(Properties props) {
        if (getEnvironmentName(props) == null) {
            return null;
        }
        String refreshIntervalString = props.getProperty(strings[19]);
        if (refreshIntervalString != null) {
            try {
                long refreshInterval = Long.parseLong(refreshIntervalString);
                if (refreshInterval < 3000L) {
                    refreshInterval = 3000L;
                    um.k(logTag, strings[18]);
                }
                return refreshInterval;
            } catch (NumberFormatException e) {
                throw new ci(strings[20]);
            }
        }
        return null;

    }

    public static Long getUploadInterval(Properties props) {
        if (getEnvironmentName(props) == null) {
            return null;
        }
        String uploadIntervalString = props.getProperty(strings[2]);
        if (uploadIntervalString != null) {
            try {
                long uploadInterval = Long.parseLong(uploadIntervalString);
                if (uploadInterval < 3000L) {
                    uploadInterval = 3000L;
                    um.k(logTag, strings[1]);
                }
                return uploadInterval;
            } catch (NumberFormatException e) {
                throw new ci(strings[0]);
            }
        }
        return null;
    }

    public static Boolean getOptionalBoolean(Properties props) {
        String value = props.getProperty(strings[70]);
        return value != null ? Boolean.valueOf(value) : null;
    }

    public static String getOverrideKey(Properties props) {
        return props.getProperty(strings[11]);
    }

    public static boolean isVerboseLogging(Properties props) {
        String value = props.getProperty(strings[73]);
        return value != null ? Boolean.valueOf(value) : false;
    }

    static public boolean isOfflineMode(Properties properties) {
        String value = properties.getProperty(strings[34]);
        return value != null ? Boolean.valueOf(value) : false;
    }

    public void initialize() {

        j.initializeSdk(primaryExecutor, secondaryExecutor, appContext,
                this.sdkContext);
    }

    public static void initializeSdk(
            hd primaryExecutorContext,
            hd secondaryExecutorContext,
            Context appContext, oa sdkContext) {

        j.flushStores(primaryExecutorContext, secondaryExecutorContext);

        iq.a().c(appContext);

        cl.a(appContext, sdkContext);

        ex.a(ck.a(appContext));
    }

    public static void flushStores(
            hd primaryExecutorContext,
            hd secondaryExecutorContext) {
        // Disk writes are allowed on this thread while the stores are flushed.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            primaryExecutorContext.a().c();
            secondaryExecutorContext.a().c();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RuntimeException runTestByName(ApptimizeTest testObject, String testName, String codeBlockName) {
        d7 variable = new d7(testName, codeBlockName, false, null, null);
        return runTestMethod(testObject, variable, testName, experimentStore);
    }

    // Strings of this class are stored masked; a one-character string carries an extra mask.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    // Removes the repeating five-value mask from each character.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
