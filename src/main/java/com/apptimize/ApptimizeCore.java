/*
 * Holds the running SDK's collaborators and forwards most public calls to ExperimentStore. After
 * each attribute change it also tells the live SyncClient, when there is one. Code-block tests run
 * by reflection: runTest looks up the variable, and runTestMethod calls a public no-argument
 * method on the test object. When no usable method is found, baseline() runs instead, and runtime
 * failures come back as a return value rather than being thrown. Static helpers check the SDK
 * Properties against an allowed key set, map some values through lookup tables and enforce a 3000
 * minimum on intervals. Message text and keys come from masked strings unpacked at class load.
 */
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

public class ApptimizeCore {
    private static final String logTag = ApptimizeCore.class.getSimpleName();
    /**
     * Decoded in the static block below, and handed to ExperimentStore by Apptimize.start.
     */
    public static String sdkPrefix;

    private final ExperimentStore experimentStore;
    private final SyncClient tracker;
    private final TaskQueue sdkContext;
    private final Context appContext;
    private final String appKey;
    private final AppContext primaryExecutor;
    private final AppContext secondaryExecutor;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    /**
     * The index of each decoded entry is the index used by the messages and property keys below.
     */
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
        // Each entry is decoded in order into the same slot, so strings[i] always corresponds to
        // encoded[i].
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(toChars(encoded[index]));
        }
        sdkPrefix = decode(toChars(""));
    }

    /**
     * validateProperties rejects any property whose name is not in this set.
     */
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
        // Wrapping the set read-only keeps the allowed keys fixed after class load.
        allowedPropertyKeys = Collections.unmodifiableSet(tempKeys);
    }

    /**
     * Maps an accepted property value to the platform name that getPlatformName returns. A value
     * that is not a key here makes resolveProperty throw.
     */
    static final Map<String, String> platformMap;

    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put(decode(toChars("")), decode(toChars("")));
        tempMap.put(decode(toChars("")), decode(toChars("")));
        platformMap = Collections.unmodifiableMap(tempMap);
    }

    /**
     * The same kind of lookup for getEnvironmentName, which also decides whether the interval
     * getters return anything.
     */
    static final Map<String, String> environmentMap;

    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(decode(toChars("")), decode(toChars("")));
        tempMap.put(decode(toChars("")), decode(toChars("")));
        environmentMap = Collections.unmodifiableMap(tempMap);
    }

    /**
     * The same kind of lookup for getRegionName, whose result Apptimize.start passes on as the
     * event region and as ApiClient's upload URL.
     */
    static final Map<String, String> regionMap;

    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(decode(toChars("")), decode(toChars("")));
        tempMap.put(decode(toChars("")), decode(toChars("")));
        regionMap = Collections.unmodifiableMap(tempMap);
    }

    public ApptimizeCore(final ExperimentStore store, final SyncClient tracker, final TaskQueue sdkContext, Context applicationContext,
             String appKey, AppContext primaryExecutor,
             AppContext secondaryExecutor, ApptimizeOptions options, Properties properties, boolean enabled
    ) {
        int flag = TaskQueue.instanceCount;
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
            GlobalFlag.enabled = !GlobalFlag.enabled;
        }
    }

    /**
     * Returns null when the chosen method or baseline() completed or a failure was logged. It
     * returns the RuntimeException itself when the test code threw one. With no variable, the
     * method name stays at the default entry strings[43].
     */
    public static RuntimeException runTestMethod(ApptimizeTest obj, CodeBlockVariable variable, String testMethod, ExperimentStore store) {
        int flag = TaskQueue.instanceCount;
        String defaultMethodName = strings[43];
        try {
            if (variable != null) {
                defaultMethodName = variable.getMethodName();
            }

            // Look up the method to run.
            Method method;
            try {
                // getMethod finds only public methods, including inherited ones, that take no
                // arguments.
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

                // Neither spelling exists, so the control path runs through baseline() instead.
                if (method == null) {
                    AppLog.warningForced(logTag, strings[49] + testName + strings[61] + testMethod + strings[52]);
                    defaultMethodName = strings[45];
                    // A RuntimeException from baseline() is caught by the outer handler and
                    // returned.
                    obj.baseline();
                    return null;
                }
            }

            if (variable != null) {
                AppLog.infoForced(logTag, strings[51] + testMethod + strings[50] + defaultMethodName + strings[63]);
            }

            // Any declared exception type that is not a RuntimeException subclass rejects the
            // method, and baseline() runs instead. That includes Error types, since they are not
            // assignable to RuntimeException.
            Class<?>[] checked_exceptions = method.getExceptionTypes();

            for (Class<?> exc_type : checked_exceptions) {
                if (!(RuntimeException.class).isAssignableFrom(exc_type)) {
                    AppLog.warningForced(logTag, strings[36] + defaultMethodName +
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
                // The test is activated only when both the variable and the store are given. The
                // plain default path activates nothing.
                if (variable != null && store != null) {
                    store.activateTest(Constants.joinName(strings[41], null, testMethod));
                }
                method.invoke(obj);
                return null;
            } catch (IllegalAccessException e) {
                AppLog.errorWithThrowable(logTag, strings[42] + defaultMethodName +
                        strings[37] + testMethod + strings[38], e);
                defaultMethodName = strings[47];
                obj.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // Only an unchecked exception thrown by the test code is handed back to the
                // caller. Any other cause is logged and dropped, and baseline() is not run.
                if (e.getCause() instanceof RuntimeException) {
                    AppLog.errorWithThrowable(logTag, strings[44] + defaultMethodName +
                            strings[46] + testMethod + strings[55], e);
                    return (RuntimeException) e.getCause();
                } else {
                    AppLog.errorWithThrowable(logTag,
                            strings[62] + defaultMethodName +
                                    strings[56] + testMethod + strings[54],
                            e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // This catches runtime failures from the lookup, from baseline() and from activation,
            // and returns them to the caller.
            AppLog.errorWithThrowable(logTag, strings[53] + defaultMethodName + strings[48] + testMethod + strings[40], e);
            return e;
        }
    }

    /**
     * A missing variable, or one that is not a CodeBlockVariable, leaves variable null.
     * runTestMethod then uses the default method name and skips activation.
     */
    public RuntimeException runTest(final String testMethod, final ApptimizeTest obj) {
        CodeBlockVariable variable = null;
        try {
            final String testName = Constants.joinName(
                    strings[6],
                    null,
                    testMethod);
            final Variable var = experimentStore.getVariable(testName);
            if (var == null) {
                AppLog.error(logTag, strings[8] + testMethod + strings[9]);
            }
            if (var != null || TaskQueue.instanceCount != 0) {
                if (var instanceof CodeBlockVariable) {
                    variable = (CodeBlockVariable) var;
                } else {
                    AppLog.infoForced(logTag, strings[7] + testMethod + strings[5]);
                }
            }

        } catch (Exception ex) {
            // If the lookup itself throws, baseline() runs directly and the test method is never
            // tried.
            final String errMessage = strings[10];
            AppLog.errorWithThrowable(logTag, errMessage, ex);
            try {
                obj.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                return baselineException;
            }
        }
        return runTestMethod(obj, variable, testMethod, this.experimentStore);
    }

    public ExperimentStore getExperimentStore() {
        return experimentStore;
    }

    public SyncClient getTracker() {
        return tracker;
    }

    /**
     * The session state is whatever executor configuration the task queue holds.
     */
    public SessionData getSessionState() {
        return this.sdkContext.getExecutorConfig();
    }

    public void removeValue(String valueName) {
        experimentStore.removeValue(valueName);
    }

    public void setNumericValue(String key, double value) {
        experimentStore.addNumericValue(key, value);
    }

    public void addNumericValue(String key, double value) {
        experimentStore.trackNumericEvent(key, value);
    }

    public void trackEvent(String eventName, EventType eventType, Map<String, Object> map) {
        // The caller's map is copied, so later changes to it do not reach the store. A null map
        // throws NullPointerException at size().
        final Map<String, Object> metadata = new HashMap<>(map.size());

        for (String map_key : map.keySet()) {
            Object map_value = map.get(map_key);
            metadata.put(map_key, map_value);
        }

        experimentStore.trackCategorizedEvent(eventName, eventType, metadata);
    }

    /**
     * Starts from the variable's code default. That default is returned unchanged when the server
     * has no such variable, when the types differ, or when the code-block qualifier does not
     * match. Each mismatch is also reported to the transport as VARIABLE_MISMATCH.
     */
    public <T> T getVariableValue(final ApptimizeVar<T> varSource) {
        T currentValue = (T) VariableAccessor.getValue(varSource);
        final String varName = VariableAccessor.getName(varSource);
        Variable var = this.experimentStore.getVariable(varName);

        if (var == null) {
            AppLog.error(logTag, strings[23] + Constants.formatName(varName) +
                    strings[26]);
            return currentValue;

        }
        if (!var.getType().equals(VariableAccessor.getType(varSource))) {
            AppLog.warningForced(logTag, strings[21] + Constants.formatName(varName) +
                    strings[30] + var.getType() + strings[29]);
            sdkContext.getTransport().report(ErrorCategory.VARIABLE_MISMATCH);

            return currentValue;

        }

        String codeBlockName = VariableAccessor.getQualifier(varSource);

        // A qualified variable must be a TypedVariable whose code-block name equals the qualifier.
        // Any other variable kind counts as a mismatch.
        if (codeBlockName != null) {
            if (var instanceof TypedVariable) {
                String remoteBlockName = ((TypedVariable) var).getCodeBlockName();

                if (!codeBlockName.equals(remoteBlockName)) {
                    AppLog.warningForced(logTag, strings[22] + Constants.formatName(varName) +
                            strings[24] + remoteBlockName + strings[31]);
                    sdkContext.getTransport().report(ErrorCategory.VARIABLE_MISMATCH);

                    return currentValue;
                }
            } else {
                AppLog.warningForced(logTag, strings[25] + Constants.formatName(varName) +
                        strings[32]);
                sdkContext.getTransport().report(ErrorCategory.VARIABLE_MISMATCH);

                return currentValue;
            }
        }

        // Activation happens only after every check has passed, so a mismatched variable never
        // enrolls the user.
        this.experimentStore.activateTest(varName);
        Object resolvedValue;
        // useDefault() makes the code default win over the server value.
        if (var.useDefault()) {
            resolvedValue = currentValue;
            if (TaskQueue.instanceCount != 0) {
                resolvedValue = var.getValue();
            }
        } else {
            resolvedValue = var.getValue();
        }
        AppLog.infoForced(logTag, strings[27] + Constants.formatName(varName) + strings[28] + resolvedValue + "");
        // a number comes in the type of the variable's code default (JSON writes 3.0 as 3)
        if (resolvedValue instanceof Number && currentValue instanceof Double) {
            // Example: a code default of 2.5 with a server value of Integer 3 yields Double 3.0.
            // Without this, the unchecked cast would hand an Integer to a caller expecting a
            // Double.
            resolvedValue = ((Number) resolvedValue).doubleValue();
        }


        return (T) resolvedValue;
    }

    /**
     * This method and the three below each send the keys right after the store changes, so a live
     * session sees the new attributes. With no gateway the tracker is null and nothing is sent.
     */
    public void setAttributes(final Map<String, Object> attributes) {
        this.experimentStore.setAttributes(attributes);

        SyncClient tracker = this.getTracker();

        if (tracker != null) {
            tracker.sendKeys();
        }
    }

    public void setUserAttribute(final AttributeGroup attrGroup, String key, Object value) {
        this.experimentStore.setAttribute(attrGroup, key, value);

        SyncClient tracker = this.getTracker();

        if (tracker != null) {
            tracker.sendKeys();
        }

    }

    public void setUserAttributes(final AttributeGroup attrGroup, Map<String, Object> attributes) {
        this.experimentStore.updateAttributeMap(attrGroup, attributes);

        SyncClient tracker = this.getTracker();

        if (tracker != null) {
            tracker.sendKeys();
        }
    }

    public void clearAttributes(final AttributeGroup attrGroup) {
        this.experimentStore.applyAttribute(attrGroup);

        SyncClient tracker = this.getTracker();

        if (tracker != null) {
            tracker.sendKeys();
        }
    }

    public Map<String, Object> getAttributes(final AttributeGroup group) {
        return this.experimentStore.getAttributeGroup(group);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return this.experimentStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.experimentStore.getTestDetails();
    }

    public void setUserId(final String userId) {
        // A null id is logged with the substitute text strings[3].
        DebugLog.log(strings[4] + (userId == null ? strings[3] : userId));

        // The id is persisted before the store updates its own copy.
        IdentityManager.storeValue(appContext, userId);

        experimentStore.updateUserId(userId);
    }

    public String getDeviceId() {
        return experimentStore.getDeviceId();
    }

    public String getInstallId() {

        return experimentStore.getInstallId();
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentStore.setExperimentRunListener(listener);
    }

    public void setOnTestRunListener(Apptimize.OnTestRunListener listener) {
        experimentStore.setTestRunListener(listener);
    }

    public void setOnTestEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        experimentStore.setEnrollmentListener(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentStore.removeExperimentsProcessedListener(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentStore.addExperimentsProcessedListener(listener);
    }

    /**
     * Every property must have a non-null value and an allowed name, otherwise PropertyException
     * names the key. Values are trimmed in place, so " 5000 " becomes "5000", which Long.parseLong
     * in the interval getters accepts.
     */
    public static void validateProperties(Properties props) {
        int flag = TaskQueue.instanceCount;
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = props.getProperty(key);
            if (value == null || !allowedPropertyKeys.contains(key)) {
                throw new PropertyException(strings[33] + key);
            }
            props.setProperty(key, value.trim());
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Returns null when the property is absent. It throws when the value is not a key of the
     * lookup map, and otherwise returns the mapped name.
     */
    private static String resolveProperty(Properties props, String propName, Map<String, String> mapToReference) {
        if (!props.containsKey(propName)) {
            return null;
        }
        String value = props.getProperty(propName);
        if (!mapToReference.containsKey(value)) {
            throw new PropertyException(strings[71] + propName + strings[72] + value);
        }
        return mapToReference.get(value);
    }

    public static String getPlatformName(Properties props) {
        // When strings[16] is present, the property strings[17] is returned as it is, bypassing
        // the platform map.
        if (props.containsKey(strings[16])) {
            return props.getProperty(strings[17]);
        }
        return resolveProperty(props, strings[15], platformMap);
    }

    public static String getEnvironmentName(Properties props) {
        // As with the platform, one key present returns a raw property without mapping.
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

    /**
     * The interval comes only when an environment name resolves. Examples: "1000" is raised to
     * 3000 with a warning, "5000" stays 5000, "abc" throws PropertyException, and an absent key
     * gives null.
     */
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
                    AppLog.warning(logTag, strings[18]);
                }
                return refreshInterval;
            } catch (NumberFormatException e) {
                throw new PropertyException(strings[20]);
            }
        }
        return null;

    }

    /**
     * Same rules as the refresh interval: clamped to at least 3000, PropertyException on
     * non-numbers, null when absent or when no environment resolves.
     */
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
                    AppLog.warning(logTag, strings[1]);
                }
                return uploadInterval;
            } catch (NumberFormatException e) {
                throw new PropertyException(strings[0]);
            }
        }
        return null;
    }

    public static Boolean getOptionalBoolean(Properties props) {
        String value = props.getProperty(strings[70]);
        // Boolean.valueOf gives true only for "true", ignoring case. Any other text gives false,
        // and an absent key gives null.
        return value != null ? Boolean.valueOf(value) : null;
    }

    public static String getOverrideKey(Properties props) {
        return props.getProperty(strings[11]);
    }

    public static boolean isVerboseLogging(Properties props) {
        String value = props.getProperty(strings[73]);
        // Like the optional boolean, but an absent key means false.
        return value != null ? Boolean.valueOf(value) : false;
    }

    static public boolean isOfflineMode(Properties properties) {
        String value = properties.getProperty(strings[34]);
        return value != null ? Boolean.valueOf(value) : false;
    }

    /**
     * The instance's two databases, application context and task queue go to the static setup.
     */
    public void initialize() {

        ApptimizeCore.initializeSdk(primaryExecutor, secondaryExecutor, appContext,
                this.sdkContext);
    }

    public static void initializeSdk(
            AppContext primaryExecutorContext,
            AppContext secondaryExecutorContext,
            Context appContext, TaskQueue sdkContext) {

        // Opening both databases comes first, ahead of component loading and event-log setup.
        ApptimizeCore.flushStores(primaryExecutorContext, secondaryExecutorContext);

        ComponentFactory.getInstance().load(appContext);

        // The debuggable flag is stored statically before EventLog starts.
        SdkState.debuggable = IdentityManager.isDebuggable(appContext, sdkContext);

        EventLog.init(sdkContext, appContext);
    }

    public static void flushStores(
            AppContext primaryExecutorContext,
            AppContext secondaryExecutorContext) {
        // Disk writes are allowed on this thread while the stores are flushed.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        // warmUp opens each database on the calling thread, which is why disk writes are permitted
        // for this step.
        try {
            primaryExecutorContext.warmUp();
            secondaryExecutorContext.warmUp();
        } finally {
            // The previous policy is restored even if opening a database throws.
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
        // A fresh CodeBlockVariable supplies the method name and triggers activation, without the
        // store lookup that runTest does.
        CodeBlockVariable variable = new CodeBlockVariable(testName, codeBlockName, false, null, null);
        return runTestMethod(testObject, variable, testName, experimentStore);
    }

    // Strings of this class are stored masked; a one-character string carries an extra mask.
    private static char[] toChars(String value) {
        // toCharArray returns a fresh array, so decode can overwrite it in place.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    // Removes the repeating five-value mask from each character.
    private static String decode(char[] chars) {
        // The mask repeats every five characters. For example, index 7 gives 7 % 5 = 2 and mask
        // 40. Interning lets equal decoded strings share one instance.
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
