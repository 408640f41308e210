package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NativeMethodBridge implements HookPlatform {
    static final String logTag;

    /**
     * Class that holds the static entry points (record, id, release, setup, begin/end and others),
     * each found by name with getMethod.
     */
    Class<?> targetClass;
    TaskQueue sdk;

    /**
     * Only consulted in instrument, and only below API 24.
     */
    private MethodFilter filter;
    private Map<String, Method> directMethods = new HashMap<>();
    private Map<String, Method> staticMethods = new HashMap<>();
    /**
     * recordMethod, releaseMethod and idMethod stay null until tryEnable finds them, so
     * instrument, uninstrument and getId on a legacy runtime depend on tryEnable having run first.
     */
    private Method recordMethod;
    private Method releaseMethod;
    private Method idMethod;
    /**
     * Fixed once per instance from the OS release prefix; it decides whether ids and flag fields
     * are read through wrapMethod's inner object or directly from the Method.
     */
    private final boolean isLegacyRuntime = Build.VERSION.RELEASE.startsWith(STRINGS[78]);

    /**
     * Two-way registry shared by all instances and guarded by the class lock; register and
     * unregister keep both maps in step.
     */
    private static Map<Long, Method> methodsById;
    private static Map<Method, Long> idsByMethod;

    /**
     * Zero means the trace file has not given a value yet; it is set from the end value of the
     * first start-marker line.
     */
    private static long baseTime;

    /**
     * Each map is keyed by interval start with the interval end as value; TreeMap ordering lets
     * the getters take the lowest and highest entries.
     */
    private static TreeMap<Long, Long> startEvents;
    private static TreeMap<Long, Long> endEvents;
    private static TreeMap<Long, Long> otherEvents;

    /**
     * Zero means no session line has been found; a nonzero value makes installHooks resume through
     * an entry point instead of adding listeners.
     */
    static long sessionId;

    /**
     * Depth of nested isReady/start pairs on this instance; it must return to zero after each
     * outermost call.
     */
    private int nestDepth = 0;

    /**
     * State codes -1, 0, 1 and 2; tryEnable treats any value other than stateIdle (0) as success
     * after setup, so unset (-1) also counts as enabled.
     */
    private static int stateUnset;
    private static int stateIdle;
    private static int stateRunning;
    private static int stateDone;
    static int state;
    static Method currentMethod;

    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Decode the XOR-obfuscated string table
        String[] decoded = new String[encoded.length];
        // Each character is XORed with a key that cycles through five values by position modulo 5,
        // and interning makes equal decoded strings share one instance.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        logTag = NativeMethodBridge.class.getSimpleName();
        // All static collections start empty and baseTime and sessionId start at zero, which are
        // the "not loaded" markers the trace getters test.
        methodsById = new HashMap<Long, Method>();
        idsByMethod = new HashMap<Method, Long>();
        baseTime = 0;
        startEvents = new TreeMap<Long, Long>();
        endEvents = new TreeMap<Long, Long>();
        otherEvents = new TreeMap<Long, Long>();
        sessionId = 0;
        stateUnset = -1;
        stateIdle = 0;
        stateRunning = 1;
        stateDone = 2;
        state = stateUnset;
        currentMethod = null;
    }

    /**
     * Both directions are updated under one lock so a lookup by id and a lookup by method never
     * disagree.
     */
    private static synchronized void register(Long id, Method method) {
        methodsById.put(id, method);
        idsByMethod.put(method, id);
    }

    public static synchronized Method methodForId(Long id) {
        return methodsById.get(id);
    }

    private static synchronized Long idForMethod(Method method) {
        return idsByMethod.get(method);
    }

    /**
     * Removes nothing when the method was never registered; otherwise both directions go together.
     */
    private static synchronized void unregister(Method method) {
        Long id = idsByMethod.get(method);
        if (id != null) {
            methodsById.remove(id);
            idsByMethod.remove(method);
        }
    }

    public NativeMethodBridge(Class<?> clazz, TaskQueue sdkContext) {
        this.targetClass = clazz;
        this.sdk = sdkContext;
        this.filter = new MethodFilter(sdkContext);
        this.collectMethods();
    }

    public boolean isLegacyRuntime() {
        return this.isLegacyRuntime;
    }

    /**
     * Returns true only when all three entry points resolve, no blocking check fires, and the
     * setup call leaves state at a value other than stateIdle; any reflective failure is reported
     * and gives false.
     */
    @Override
    public boolean tryEnable(Context context, boolean disabled) {
        // A pending reset is applied before any entry point is touched.
        if (Flags.resetRequested) {
            SdkController.reset();
        }
        // This isReady is matched by the start in the finally below, which also runs on the early
        // return, so the depth goes back to where it was.
        this.isReady();
        try {
            this.recordMethod = this.targetClass.getMethod(STRINGS[33], Long.TYPE, String.class, Object.class, Long.TYPE, Long.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE);
            this.idMethod = this.targetClass.getMethod(STRINGS[30], Object.class);
            this.releaseMethod = this.targetClass.getMethod(STRINGS[27], Long.TYPE);
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[24], ContextRegistry.format(noSuchMethodException));
            return false;
        }
        finally {
            this.start();
        }
        // A second bracket covers the checks and the setup call; the finally at the end closes it
        // on every return path.
        this.isReady();
        boolean enabled;
        try {
            Probe.warmUp(null, 0L, null, null, null, null, null, null, null, null);
            // The Debug method named here is called reflectively and its Integer result must be
            // zero, unless SdkController disables this check; a nonzero result reports
            // ENABLE_BLOCKED and stops enabling.
            if (!SdkController.isDebugCheckDisabled() && 0 != (Integer) Debug.class.getMethod(STRINGS[25]).invoke(null)) {
                this.sdk.getTransport().reportEvent(ErrorCategory.ENABLE_BLOCKED);
                return false;
            }
            if (RuntimeState.isBlocked()) {
                this.sdk.getTransport().reportError(logTag, STRINGS[29], "");
                return false;
            }
            int targetSdk;
            try {
                // Reads the target SDK through a runtime class's static accessor and an instance
                // getter; only a missing method falls back to the manifest value, while a missing
                // class goes to the outer catch and returns false.
                Class<?> runtimeClass = Class.forName(STRINGS[40]);
                Object runtime = runtimeClass.getMethod(STRINGS[26]).invoke(null);
                targetSdk = (Integer) runtimeClass.getMethod(STRINGS[43]).invoke(runtime);
            }
            catch (NoSuchMethodException noSuchMethodException) {
                targetSdk = context.getApplicationInfo().targetSdkVersion;
            }
            String classDescriptor = FieldUtil.classDescriptor(Probe.class);
            String classSourcePath = FieldUtil.classSourcePath(this.sdk, Probe.class);
            // A null source path returns false without reporting anything.
            if (classSourcePath == null) {
                return false;
            }
            Method modifiersMethod = Field.class.getMethod(STRINGS[36]);
            String fieldName = SdkController.isApi24Plus() ? STRINGS[28] : STRINGS[41];
            // Reads the modifier bits of an AccessibleObject field whose name depends on API
            // level; anything other than exactly Modifier.STATIC (8) is reported with its value,
            // and enabling stops.
            int modifiers = (Integer) modifiersMethod.invoke(FieldUtil.findField(AccessibleObject.class, fieldName));
            if (modifiers != Modifier.STATIC) {
                this.sdk.getTransport().reportError(logTag, STRINGS[32], "" + modifiers);
                return false;
            }
            Shard shard;
            // A shard is derived only on a legacy runtime, from the modifiers of a field on the
            // type of a Method field; the release prefix chooses between the reflective and index
            // forms, and Config.safeMode forces UNASSIGNED.
            if (this.isLegacyRuntime) {
                Class<?> type = FieldUtil.findField(Method.class, STRINGS[39]).getType();
                int fieldModifiers = (Integer) modifiersMethod.invoke(FieldUtil.findField(type, STRINGS[31]));
                shard = Build.VERSION.RELEASE.startsWith(STRINGS[23]) ? Shard.fromReflection(type, modifiersMethod, fieldModifiers) : Shard.withIndex(fieldModifiers);
                if (Config.safeMode) {
                    shard = Shard.UNASSIGNED;
                }
            } else {
                shard = Shard.UNASSIGNED;
            }
            Object handle = this.sdk.getTransport().getHandle();
            String deviceInfo = DeviceInfo.describe();
            String identifier = this.sdk.getTransport().getIdentifier(this.sdk);
            // A null identifier returns false silently, like the null source path above.
            if (identifier == null) {
                return false;
            }
            // Each getter may load the trace file first; an empty map gives 0 for its bound.
            long base = this.getBaseTime();
            long lastEnd = this.getLastEnd();
            long firstStart = this.getFirstStart();
            long lastStart = this.getLastStart();
            long firstOther = this.getFirstOther();
            long lastOther = this.getLastOther();
            // The setup entry point takes six longs, four Strings, one Object, six ints and two
            // booleans, and HookCall carries the values gathered above into it.
            Method setupMethod = this.targetClass.getMethod(STRINGS[38], Long.TYPE, Long.TYPE, Long.TYPE, Long.TYPE, Long.TYPE, Long.TYPE, String.class, String.class, Object.class, String.class, String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE);
            HookCall hookCall = new HookCall(this, setupMethod, base, lastEnd, firstStart, lastStart, firstOther, lastOther, classDescriptor, classSourcePath, handle, deviceInfo, identifier, targetSdk, shard, disabled);
            // Setup runs synchronously on the main thread, so state has its new value when the
            // next line reads it.
            MainThreadExecutor.runSync(hookCall);
            enabled = state != stateIdle;
        }
        catch (ClassNotFoundException classNotFoundException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[44], ContextRegistry.format(classNotFoundException));
            return false;
        }
        catch (NoSuchFieldException noSuchFieldException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[37], ContextRegistry.format(noSuchFieldException));
            return false;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[42], ContextRegistry.format(noSuchMethodException));
            return false;
        }
        catch (IllegalAccessException illegalAccessException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[34], ContextRegistry.format(illegalAccessException));
            return false;
        }
        catch (InvocationTargetException invocationTargetException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[35], ContextRegistry.format(invocationTargetException));
            return false;
        }
        finally {
            this.start();
        }
        return enabled;
    }

    /**
     * Opens a bracket: only the outermost call, where depth was 0, invokes the begin entry point
     * with SDK_INT and the trace base time; nested calls just count up and return true, so the
     * return value says nothing about whether the begin call ran.
     */
    @Override
    public synchronized boolean isReady() {
        int depth = this.nestDepth;
        this.nestDepth = depth + 1;
        if (depth != 0) {
            return true;
        }
        try {
            // The begin call reads the base time, which may trigger the first trace file read.
            this.targetClass.getMethod(STRINGS[49], Integer.TYPE, Long.TYPE).invoke(null, Build.VERSION.SDK_INT, this.getBaseTime());
            return true;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[47], ContextRegistry.format(noSuchMethodException));
            return false;
        }
        catch (IllegalAccessException illegalAccessException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[46], ContextRegistry.format(illegalAccessException));
            return false;
        }
        catch (InvocationTargetException invocationTargetException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[48], ContextRegistry.format(invocationTargetException));
            return false;
        }
    }

    /**
     * Closes a bracket: the end entry point runs only when the depth drops back to zero, so every
     * isReady must be matched by exactly one start, usually in a finally.
     */
    @Override
    public synchronized void start() {
        int depth = this.nestDepth;
        this.nestDepth = depth - 1;
        // For example, two isReady calls give depth 2; the first start leaves 1 and returns, and
        // the second reaches 0 and calls the end entry point.
        if (depth - 1 != 0) {
            return;
        }
        try {
            this.targetClass.getMethod(STRINGS[3]).invoke(null);
            return;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[2], ContextRegistry.format(noSuchMethodException));
            return;
        }
        catch (IllegalAccessException illegalAccessException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[1], ContextRegistry.format(illegalAccessException));
            return;
        }
        catch (InvocationTargetException invocationTargetException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[0], ContextRegistry.format(invocationTargetException));
            return;
        }
    }

    /**
     * Joins intervals that meet: with {20→30} already present, putEvent(end 20, start 10) removes
     * key 20 and stores 10→30, a single interval from 10 to 30; with no entry at key 20 it simply
     * stores 10→20.
     */
    private void putEvent(TreeMap<Long, Long> events, long end, long start) {
        Long previous = events.get(end);
        if (previous == null) {
            events.put(start, end);
            // When Config.safeMode is set, this return is skipped and control falls through to the
            // join path with a null previous.
            if (!Config.safeMode) return;
        }
        events.remove(end);
        events.put(start, previous);
    }

    /**
     * entryValue and entryKey unbox a map entry to a primitive long for the trace getters.
     */
    private long entryValue(Map.Entry<Long, Long> entry) {
        return entry.getValue();
    }

    private long entryKey(Map.Entry<Long, Long> entry) {
        return entry.getKey();
    }

    @Override
    public synchronized void instrument(Method method, int arity, boolean hasCallSite) {
        this.isReady();
        try {
            RuntimeState.refresh(this.sdk);
            this.initClass(method.getDeclaringClass());
            Method nativeMethod;
            if (Modifier.isStatic(method.getModifiers())) {
                nativeMethod = this.staticMethods.get(this.signature(method));
                if (Config.safeMode) {
                    nativeMethod = this.directMethods.get(this.signature(method));
                }
            } else {
                nativeMethod = this.directMethods.get(this.signature(method));
            }
            // Below API 24 the filter can refuse a method; the refusal is reported along with the
            // method text.
            if (!SdkController.isApi24Plus() && this.filter.isExcluded(method)) {
                this.sdk.getTransport().reportError(logTag, STRINGS[75] + method, "");
                return;
            }
            if (nativeMethod != null) {
                this.invokeRecord(method, this.signature(method), method.getDeclaringClass(), nativeMethod, this.classId(method.getDeclaringClass()), this.classFlags(method.getDeclaringClass()), this.getFlagsA(method), this.getFlagsB(method), hasCallSite);
                return;
            }
            this.sdk.getTransport().reportError(logTag, STRINGS[71], method.toString());
            return;
        }
        catch (ClassNotFoundException classNotFoundException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[74], ContextRegistry.format(classNotFoundException));
            return;
        }
        catch (IllegalAccessException illegalAccessException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[70], ContextRegistry.format(illegalAccessException));
            return;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[73], ContextRegistry.format(noSuchMethodException));
            return;
        }
        catch (NoSuchFieldException noSuchFieldException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[72], ContextRegistry.format(noSuchFieldException));
            return;
        }
        finally {
            this.start();
        }
    }

    /**
     * Releases only methods that have a cached id, so a method that was never instrumented, or
     * whose id lookup failed, is ignored; any exception is only logged locally.
     */
    @Override
    public synchronized void uninstrument(Method method) {
        this.isReady();
        try {
            Long id = NativeMethodBridge.idForMethod(method);
            if (id != null) {
                this.releaseMethod.invoke(null, this.getId(method));
                // Unregistering after the release call leaves the method registered if that call
                // throws.
                NativeMethodBridge.unregister(method);
            }
        }
        catch (Exception exception) {
            AppLog.debugLocalWithThrowable(logTag, STRINGS[45], exception);
        }
        finally {
            this.start();
        }
    }

    /**
     * Returns false only when the native probe hooks fail; installHooks reports its own failures
     * and does not change the result.
     */
    @Override
    public boolean isEnabled() {
        if (!this.installNativeHooks()) return false;
        this.installHooks();
        return true;
    }

    /**
     * Resolves three classes and one method by name, logging each, and then either resumes a
     * recorded session through an entry point or adds a HookListener to every matching declared
     * method of the first class.
     */
    private void installHooks() {
        boolean safeMode = Config.safeMode;
        Class<?> hookedClass = null;
        Class<?> ownerClass = null;
        Method ownerMethod = null;
        Class<?> requiredClass = null;
        this.isReady();
        try {
            hookedClass = Class.forName(STRINGS[90]);
            AppLog.debugLocal(logTag, STRINGS[87] + hookedClass);
            requiredClass = Class.forName(STRINGS[79]);
            AppLog.debugLocal(logTag, STRINGS[88] + requiredClass);
            ownerClass = Class.forName(STRINGS[89]);
            AppLog.debugLocal(logTag, STRINGS[80] + ownerClass);
            ownerMethod = ownerClass.getDeclaredMethod(STRINGS[86], String.class);
            AppLog.debugLocal(logTag, STRINGS[82] + ownerMethod);
            HookListener hookListener = new HookListener(this);
            // With a session id from the trace file, the resume entry point is called and no
            // listeners are added.
            if (sessionId != 0L) {
                AppLog.debugLocal(logTag, STRINGS[91] + sessionId);
                try {
                    this.targetClass.getMethod(STRINGS[81], Long.TYPE).invoke(null, sessionId);
                    return;
                }
                catch (Exception exception) {
                    AppLog.debugLocal(logTag, STRINGS[84] + exception);
                    // If resuming fails, the counter is cleared, and without Config.safeMode no
                    // listeners are added either.
                    this.clearCounter();
                    if (!safeMode) return;
                }
            }
            Method[] methods = hookedClass.getDeclaredMethods();
            int count = methods.length;
            int index = 0;
            Method method;
            // Visits each declared method; with Config.safeMode set, the loop condition ends it
            // after the first element.
            do {
                if (index >= count) {
                    return;
                }
                method = methods[index];
                try {
                    if (method.getName().equals(STRINGS[83])) {
                        AppLog.debugLocal(logTag, STRINGS[85] + this.signature(method) + " " + method);
                        SdkController.addListener(method, hookListener, 0, false);
                    }
                }
                catch (Exception exception) {
                    throw exception;
                }
                ++index;
            } while (!safeMode);
            return;
        }
        catch (Exception exception) {
            AppLog.debugLocal(logTag, STRINGS[92] + exception);
            // The counter is cleared only when all three classes were found but the owner method
            // lookup threw; any failure before or after that point only logs.
            if (hookedClass == null) return;
            if (requiredClass == null) return;
            if (ownerClass == null) return;
            if (ownerMethod != null) return;
            this.clearCounter();
        }
        finally {
            this.start();
        }
    }

    /**
     * Logs a forced warning and passes -1 to the counter entry point; every failure here is
     * swallowed.
     */
    final void clearCounter() {
        try {
            AppLog.warningForced(logTag, STRINGS[77]);
            this.targetClass.getMethod(STRINGS[76], Long.TYPE).invoke(null, -1L);
        }
        catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Returns the first method in list order with the given name, so a declaration in the subclass
     * wins over one in a superclass; with Config.safeMode only the first element is checked.
     */
    private Method findMethod(List<Method> list, String name) throws NoSuchMethodException {
        boolean safeMode = Config.safeMode;
        for (Method method : list) {
            if (name.equals(method.getName())) {
                return method;
            }
            if (safeMode) break;
        }
        // The exception message is the name that was searched for, and that is what collectMethods
        // reports.
        throw new NoSuchMethodException(name);
    }

    private void collectMethods() {
        boolean safeMode = Config.safeMode;
        try {
            String name;
            Method method;
            String[] names;
            int count;
            int index;
            ArrayList<Method> allMethods = new ArrayList<Method>();
            Class<?> clazz = this.targetClass;
            // Walks up to and including Object, subclass first, which gives findMethod its order;
            // Config.safeMode stops after targetClass itself.
            while (clazz != null) {
                allMethods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
                clazz = clazz.getSuperclass();
                if (safeMode) break;
            }
            names = HookTable.instanceMethodNames;
            count = names.length;
            index = 0;
            // Stops on the first missing name, because the exception jumps to the catch, so the
            // static map is not filled when an instance name is missing.
            do {
                if (index >= count) break;
                name = names[index];
                method = this.findMethod(allMethods, name);
                this.directMethods.put(this.signature(method), method);
                ++index;
            } while (!safeMode);
            names = HookTable.staticMethodNames;
            count = names.length;
            index = 0;
            do {
                if (index >= count) return;
                name = names[index];
                method = this.findMethod(allMethods, name);
                this.staticMethods.put(this.signature(method), method);
                ++index;
            } while (!safeMode);
            return;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[56], ContextRegistry.format(noSuchMethodException));
            return;
        }
    }

    /**
     * Gives the runtime id for a method, caching it in the static registry; when lookup fails it
     * reports the error and returns null without caching, so the next call tries again.
     */
    public Long getId(Method method) {
        Long id = NativeMethodBridge.idForMethod(method);
        if (id == null) {
            try {
                // On a legacy runtime the id comes from the id entry point applied to the inner
                // object; otherwise, and also under Config.safeMode, it is a long field read from
                // the Method.
                if (this.isLegacyRuntime) {
                    id = (Long) this.idMethod.invoke(null, this.wrapMethod(method));
                    if (Config.safeMode) {
                        id = FieldUtil.getLongField(method, STRINGS[53]);
                    }
                } else {
                    id = FieldUtil.getLongField(method, STRINGS[53]);
                }
            }
            catch (NoSuchFieldException noSuchFieldException) {
                this.sdk.getTransport().reportError(logTag, STRINGS[50], ContextRegistry.format(noSuchFieldException));
            }
            catch (InvocationTargetException invocationTargetException) {
                this.sdk.getTransport().reportError(logTag, STRINGS[52], ContextRegistry.format(invocationTargetException));
            }
            catch (IllegalAccessException illegalAccessException) {
                this.sdk.getTransport().reportError(logTag, STRINGS[51], ContextRegistry.format(illegalAccessException));
            }
            if (id != null) {
                NativeMethodBridge.register(id, method);
            }
        }
        return id;
    }

    /**
     * Loading with initialize set runs the class's static initializers before the class is hooked.
     */
    private void initClass(Class<?> clazz) throws ClassNotFoundException {
        Class.forName(clazz.getName(), true, clazz.getClassLoader());
    }

    /**
     * Passes the id of a Throwable method, named by SdkController, to an entry point;
     * releasePlatform runs on every path, including failures.
     */
    final boolean hookThrowable() {
        SdkController.isConfigured();
        try {
            Method method = Throwable.class.getDeclaredMethod(SdkController.throwableMethodName);
            this.targetClass.getMethod(STRINGS[11], Long.TYPE).invoke(null, this.getId(method));
            return true;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[9], ContextRegistry.format(noSuchMethodException));
            return false;
        }
        catch (IllegalAccessException illegalAccessException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[8], ContextRegistry.format(illegalAccessException));
            return false;
        }
        catch (InvocationTargetException invocationTargetException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[10], ContextRegistry.format(invocationTargetException));
            return false;
        }
        finally {
            SdkController.releasePlatform();
        }
    }

    /**
     * Calls the record entry point and reads its Long result as a status; null counts as 0, and a
     * nonzero status is logged as a warning with the method name.
     */
    private synchronized void invokeRecord(Method method, String signature, Object declaringClass, Method nativeMethod, long classId, int classFlags, int flagsA, int flagsB, boolean hasCallSite) throws NoSuchMethodException {
        long status = 0;
        try {
            AppLog.debugLocal(logTag, STRINGS[62] + method);
            Object result = this.recordMethod.invoke(null, this.getId(method), signature, declaringClass, this.getId(nativeMethod), classId, classFlags, flagsA, flagsB, hasCallSite);
            status = result != null ? (Long) result : 0L;
        }
        catch (IllegalAccessException illegalAccessException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[63], ContextRegistry.format(illegalAccessException));
        }
        catch (InvocationTargetException invocationTargetException) {
            // A NoSuchMethodException thrown inside the entry point is unwrapped and rethrown, so
            // instrument reports it under its own message; other failures are reported here.
            if (invocationTargetException.getCause() instanceof NoSuchMethodException) throw (NoSuchMethodException) invocationTargetException.getCause();
            this.sdk.getTransport().reportError(logTag, STRINGS[65], ContextRegistry.format(invocationTargetException));
        }
        if (status != 0L) {
            this.sdk.getTransport().reportWarning(logTag, STRINGS[64], method.getName() + STRINGS[61] + status);
        }
    }

    /**
     * Maps a type to its JVM descriptor letter; every non-primitive type, arrays included, becomes
     * 'L', with no class name.
     */
    private char typeCode(Class<?> clazz) {
        return clazz == Void.TYPE ? 'V' : (clazz == Boolean.TYPE ? 'Z' : (clazz == Byte.TYPE ? 'B' : (clazz == Character.TYPE ? 'C' : (clazz == Short.TYPE ? 'S' : (clazz == Integer.TYPE ? 'I' : (clazz == Long.TYPE ? 'J' : (clazz == Float.TYPE ? 'F' : (clazz == Double.TYPE ? 'D' : 'L'))))))));
    }

    /**
     * Builds the match key as the return code followed by one code per parameter: for example, int
     * f(long, String) gives "IJL", and void g(Object[]) gives "VL"; Config.safeMode keeps only the
     * first parameter.
     */
    private String signature(Method method) {
        boolean safeMode = Config.safeMode;
        String result = "" + this.typeCode(method.getReturnType());
        Class<?>[] parameterTypes = method.getParameterTypes();
        int count = parameterTypes.length;
        int index = 0;
        while (index < count) {
            Class<?> clazz = parameterTypes[index];
            result = result + this.typeCode(clazz);
            ++index;
            if (safeMode) break;
        }
        return result;
    }

    /**
     * The inner object read from the Method exists only on a legacy runtime; calling this anywhere
     * else throws a RuntimeException.
     */
    public Object wrapMethod(Method method) throws NoSuchFieldException, IllegalAccessException {
        if (!this.isLegacyRuntime) throw new RuntimeException(STRINGS[67]);
        return FieldUtil.getFieldValue(method, STRINGS[66]);
    }

    /**
     * Reads an object field on the Class and then a long field inside that object.
     */
    public long classId(Class<?> clazz) throws NoSuchFieldException, IllegalAccessException {
        return FieldUtil.getLongField(FieldUtil.getFieldValue(clazz, STRINGS[69]), STRINGS[68]);
    }

    public int classFlags(Class<?> clazz) throws NoSuchFieldException, IllegalAccessException {
        return FieldUtil.getIntField(clazz, STRINGS[12]);
    }

    /**
     * Returns -1 when the flag field is absent, logging locally; other reflection failures go to
     * the caller, where instrument reports them.
     */
    public int getFlagsA(Method method) throws NoSuchFieldException, IllegalAccessException {
        Object target = this.isLegacyRuntime ? this.wrapMethod(method) : method;
        int flags = -1;
        try {
            flags = FieldUtil.getIntField(target, STRINGS[60]);
        }
        catch (NoSuchFieldException noSuchFieldException) {
            AppLog.debugLocalWithThrowable(logTag, STRINGS[59], noSuchFieldException);
        }
        return flags;
    }

    public int getFlagsB(Method method) throws NoSuchFieldException, IllegalAccessException {
        Object target = this.isLegacyRuntime ? this.wrapMethod(method) : method;
        int flags = -1;
        try {
            flags = FieldUtil.getIntField(target, STRINGS[58]);
        }
        catch (NoSuchFieldException noSuchFieldException) {
            AppLog.debugLocalWithThrowable(logTag, STRINGS[57], noSuchFieldException);
        }
        return flags;
    }

    /**
     * Adds a ProbeHandler to each non-native method with a given name in a class found by name,
     * then to six fixed methods: one from that class, two Runtime methods taking a boolean, two
     * no-argument Debug methods and one Debug.InstructionCount method.
     */
    private boolean installNativeHooks() {
        boolean safeMode = Config.safeMode;
        try {
            ProbeHandler probeHandler = new ProbeHandler(this);
            Class<?> cls = Class.forName(STRINGS[19]);
            Method[] methods = cls.getDeclaredMethods();
            int count = methods.length;
            int index = 0;
            while (index < count) {
                Method method = methods[index];
                if (method.getName().equals(STRINGS[15]) && !Modifier.isNative(method.getModifiers())) {
                    // The true flag passed here and at the six fixed methods differs from the
                    // false used by installHooks.
                    SdkController.addListener(method, probeHandler, 0, true);
                }
                ++index;
                if (safeMode) break;
            }
            // All six lookups happen before any of them is hooked; if one fails, the listeners
            // added by the loop above stay added and false is returned.
            Method[] otherMethods = {FieldUtil.findMethod(cls, STRINGS[22]), Runtime.class.getMethod(STRINGS[21], Boolean.TYPE),
                    Runtime.class.getMethod(STRINGS[18], Boolean.TYPE), Debug.class.getMethod(STRINGS[16]),
                    Debug.class.getMethod(STRINGS[13]), Debug.InstructionCount.class.getMethod(STRINGS[14])};
            count = otherMethods.length;
            index = 0;
            do {
                if (index >= count) return true;
                SdkController.addListener(otherMethods[index], probeHandler, 0, true);
                ++index;
            } while (!safeMode);
            return true;
        }
        catch (ClassNotFoundException classNotFoundException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[17], ContextRegistry.format(classNotFoundException));
            return false;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            this.sdk.getTransport().reportError(logTag, STRINGS[20], ContextRegistry.format(noSuchMethodException));
            return false;
        }
    }

    /**
     * Triggers a trace load while the base is still zero; below API 24, or with no start-marker
     * line, it stays zero and every call reads again.
     */
    long getBaseTime() {
        if (baseTime == 0) {
            this.loadTraces();
        }
        return baseTime;
    }

    /**
     * Returns the highest key, that is the latest interval start, in startEvents, or 0 when the
     * map is empty.
     */
    long getLastEnd() {
        if (baseTime == 0) {
            this.loadTraces();
        }
        try {
            if (startEvents.size() == 0) {
                return 0;
            }
            return this.entryKey(startEvents.lastEntry());
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    /**
     * Returns the end value of the interval with the lowest start in endEvents, or 0 when the map
     * is empty.
     */
    long getFirstStart() {
        if (baseTime == 0) {
            this.loadTraces();
        }
        try {
            if (endEvents.size() == 0) {
                return 0;
            }
            return this.entryValue(endEvents.firstEntry());
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    /**
     * Returns the highest start key in endEvents, or 0 when the map is empty.
     */
    long getLastStart() {
        if (baseTime == 0) {
            this.loadTraces();
        }
        try {
            if (endEvents.size() == 0) {
                return 0;
            }
            return this.entryKey(endEvents.lastEntry());
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    /**
     * Returns the end value of the lowest-start interval in otherEvents, or 0 when the map is
     * empty.
     */
    long getFirstOther() {
        if (baseTime == 0) {
            this.loadTraces();
        }
        try {
            if (otherEvents.size() == 0) {
                return 0;
            }
            return this.entryValue(otherEvents.firstEntry());
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    /**
     * Returns the highest start key in otherEvents, or 0 when the map is empty.
     */
    long getLastOther() {
        if (baseTime == 0) {
            this.loadTraces();
        }
        try {
            if (otherEvents.size() == 0) {
                return 0;
            }
            return this.entryKey(otherEvents.lastEntry());
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    /**
     * Loads only while no session id has been found; the trace read fills the base time and the
     * maps as well.
     */
    long getSessionId() {
        if (sessionId == 0) {
            this.loadTraces();
        }
        return sessionId;
    }

    /**
     * Reads the trace file line by line into the three static interval maps, and takes the base
     * time and the session id from the first matching lines.
     */
    void loadTraces() {
        boolean safeMode = Config.safeMode;
        // A second read is skipped only when both markers are already known.
        if (baseTime != 0 && sessionId != 0) return;
        if (!SdkController.isApi24Plus()) return;
        BufferedReader bufferedReader = null;
        // Disk reads are allowed for the calling thread during the read, and the earlier policy is
        // restored in the finally.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            bufferedReader = new BufferedReader(new FileReader(STRINGS[7]));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(STRINGS[4])) {
                    TraceLine traceLine = this.parseLine(line);
                    // Only the first start-marker line sets the base time; later lines only add
                    // intervals.
                    if (baseTime == 0) {
                        baseTime = traceLine.end;
                    }
                    this.putEvent(startEvents, traceLine.end, traceLine.start);
                    // Each line is counted under at most one marker, checked in order;
                    // Config.safeMode lets a line fall through to the later checks.
                    if (!safeMode) continue;
                }
                if (line.contains(STRINGS[5])) {
                    TraceLine traceLine = this.parseLine(line);
                    this.putEvent(endEvents, traceLine.end, traceLine.start);
                    if (!safeMode) continue;
                }
                if (line.contains(SdkController.traceMarker())) {
                    TraceLine traceLine = this.parseLine(line);
                    this.putEvent(otherEvents, traceLine.end, traceLine.start);
                    if (!safeMode) continue;
                }
                // Only the first session line is used; with Config.safeMode the read stops there.
                if (sessionId == 0L && line.contains(STRINGS[6])) {
                    sessionId = this.parseTime(line);
                    if (safeMode) break;
                }
            }
        }
        catch (Exception exception) {
            // ignored
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (Exception exception) {}
            }
            // Runs even when opening the file fails, so the thread policy is always put back.
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * A session line's value is the second number that parseLine finds.
     */
    long parseTime(String line) {
        return this.parseLine(line).end;
    }

    /**
     * Splits the line into fields; with at least six, the first field is split again and its first
     * two pieces are parsed as hexadecimal start and end, while fewer fields leave both at 0.
     */
    TraceLine parseLine(String line) {
        String[] parts = line.split(STRINGS[54]);
        long start = 0;
        long end = 0;
        if (parts.length >= 6) {
            parts = parts[0].split("");
            start = Long.parseLong(parts[0], 16);
            end = Long.parseLong(parts[1], 16);
        }
        AppLog.debugLocal(logTag, STRINGS[55] + start + "" + end + " " + line);
        return new TraceLine(this, start, end);
    }
}
