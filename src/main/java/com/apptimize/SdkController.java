/*
 * Loads and drives an in-process method-hooking runtime. It loads a helper class and a native
 * payload picked by API level and CPU ABI, then enables a hook platform. It also keeps a registry
 * that maps each reflected Method to its listeners or to a single handler. initializeSdk runs
 * startup in this order: preload classes, initialize (which may refuse on flagged devices),
 * optionally setUp for remote registration, check and enable the platform, run a calendar-based
 * self test, and only then set ready. All state is static, most mutators lock on the class, and
 * callDepth counts nested calls the SDK makes itself.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class SdkController
{
  /**
   * Lookup table read by fixed index throughout the class, so each index must keep matching the
   * position of its entry in the encoded array.
   */
  private static final String[] strings;

  // All messages and names are stored XOR-encoded and decoded once at class load.
  static {
    // Positions in this array are the indexes used below; reordering or removing an entry silently
    // shifts every later strings[...] reference.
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
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Decoding happens once here, so each later lookup is only an array read.
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    strings = decoded;
  }

  /**
   * Set by markStarted; together with ready it separates "not started" from "started but not yet
   * ready" in getStatusMessage and isAwaitingStart.
   */
  private static boolean started = false;
  /**
   * Set only at the end of a fully successful initializeSdk and cleared by reset; canRun returns
   * false while it is false.
   */
  private static boolean ready = false;
  /**
   * Written once by setUp from the result of queryRemote.
   */
  private static boolean registered = false;
  /**
   * Chooses which enable flag canRun consults: secondary while paused, primary otherwise.
   */
  private static boolean paused = false;
  private static boolean primary = true;
  private static boolean secondary = true;
  /**
   * Volatile because intercept reads it without holding the class lock.
   */
  private static volatile boolean interceptEnabled = false;
  /**
   * isInCall reports true while any enter on this counter is still unmatched by an exit.
   */
  private static final CallDepth callDepth = new CallDepth();
  /**
   * Values are copy-on-write lists so that dispatch can iterate a snapshot outside the lock while
   * listeners are added or removed concurrently.
   */
  private static Map<Method, CopyOnWriteArrayList<MethodListener>> listenersByMethod = new HashMap<>();
  /**
   * At most one handler per method; dispatch uses it in preference to any listeners.
   */
  private static Map<Method, MethodHandler> handlersByMethod = new HashMap<>();
  /**
   * Assigned by initialize; the payload load, queryRemote and dispatchEvent all invoke static
   * methods on it reflectively.
   */
  private static Class<?> implClass = null;
  /**
   * ArtHookPlatform on API 21 and up, LegacyHookPlatform below; it stays null until initialize has
   * loaded the helper class, so the platform accessors at the end must not run before that.
   */
  private static HookPlatform platform;
  /**
   * Latch that limits setUp to one run per process; reset does not clear it.
   */
  private static boolean initAttempted = false;
  public static String label = decode(isApi24Plus() ? "" : "");
  /**
   * Latched at the first real load attempt so that later initialize calls return the cached loaded
   * value; reset clears both.
   */
  private static boolean loadAttempted = false;
  private static boolean loaded = false;
  /**
   * patchCalendar reports success only when pending, wanted and supported are all true after its
   * probes; tryRelease clears pending.
   */
  static boolean pending = false;
  static boolean wanted = false;
  static boolean supported = false;

  /**
   * XORs each character with a key chosen by its position mod 5; for example, index 7 gives 7 % 5
   * = 2, so key 104. XOR undoes itself, so the same routine would also produce the encoded form.
   * Interning makes equal results share one instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 104;
          break;
        case 3:
          key = 91;
          break;
        default:
          key = 12;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Only switches which enable flag canRun consults; listeners and handlers that are already
   * installed stay in place.
   */
  public static synchronized void pause()
  {
    paused = true;
  }
  
  public static synchronized void resume() {
    paused = false;
  }
  
  /**
   * Disabling logs a forced info message and enabling is silent; unlike the readers, this setter
   * does not lock the class.
   */
  public static void setPrimaryEnabled(boolean enabled) {
    primary = enabled;
    if (!primary) {
      AppLog.infoForced(strings[90], strings[89]);
    }
  }
  
  public static void setSecondaryEnabled(boolean enabled) {
    secondary = enabled;
    if (!secondary) {
      AppLog.infoForced(strings[92], strings[91]);
    }
  }
  
  public static void markStarted() {
    started = true;
  }
  
  /**
   * Checks run in priority order: not started, then both flags off, then not ready, then which
   * flag combination is on. So "both off" is reported even before ready.
   */
  public static synchronized String getStatusMessage() {
    if (!started) {
      return strings[13];
    }
    

    if ((!primary) && (!secondary)) {
      return strings[15];
    }
    
    if (!ready) {
      return strings[14];
    }
    

    if ((primary) && (secondary)) {
      return strings[11];
    }
    if (primary) {
      return strings[12];
    }
    return strings[10];
  }
  

  /**
   * Example: with ready, paused, primary true and secondary false, the result is false, because a
   * paused state consults only secondary.
   */
  public static synchronized boolean canRun()
  {
    if (!ready) {
      return false;
    }
    if (paused) {
      return secondary;
    }
    return primary;
  }
  
  public static synchronized boolean isAwaitingStart() {
    return (started) && (!ready);
  }
  
  public static synchronized boolean isPrimaryActive() {
    return (ready) && (primary);
  }
  
  public static synchronized boolean isAnyEnabled() {
    return (primary) || (secondary);
  }
  
  public static boolean isRegistered() {
    return registered;
  }
  
  private static boolean isExcludedDevice() { return false; }
  

  /**
   * While enabled, intercept hands any View receiver's behavior straight back without going
   * through RuntimeFlags or touching callDepth.
   */
  public static void enableIntercept()
  {
    interceptEnabled = true;
  }
  
  public static void disableIntercept() {
    interceptEnabled = false;
  }
  
  // name of the Throwable method the bridge reads a stack with
  static final String throwableMethodName = "fillInStackTrace";
  private static boolean debugCheckDisabled = false;

  /**
   * Only listeners count; a method that has just a handler does not make this true.
   */
  static boolean hasListeners() {
    return !listenersByMethod.isEmpty();
  }

  // Brackets the SDK's own reflective calls, so that the hooks pass them by (see releasePlatform).
  static boolean isConfigured() {
    callDepth.enter();
    return loaded;
  }

  /**
   * Must be paired with each isConfigured call; otherwise the depth stays positive and isInCall
   * keeps returning true.
   */
  static void releasePlatform() {
    callDepth.exit();
  }

  /**
   * Clears the load latches and ready but not platform, implClass, the registries or
   * initAttempted, so a later initialize loads again while setUp still will not rerun.
   */
  static synchronized void reset() {
    loadAttempted = false;
    loaded = false;
    ready = false;
  }

  static String traceMarker() {
    return Probe.class.getName();
  }

  static boolean isDebugCheckDisabled() {
    return debugCheckDisabled;
  }

  public static boolean isInCall() {
    return callDepth.depth() > 0;
  }
  

  /**
   * After the first real attempt, returns the cached loaded value. allowReinit is true only from
   * setUp and skips the sample-block and device-workaround checks. Those checks come before the
   * latch, so a refusal here can be retried on a later call.
   */
  private static boolean initialize(Context androidContext, TaskQueue sdkContext, boolean allowReinit)
  {
    if (loadAttempted) {
      return loaded;
    }
    
    if ((!allowReinit) && (SampleState.isBlocked())) {
      reportFlag(sdkContext, true, strings[58]);
      return false;
    }
    if ((!allowReinit) && (isApi21Plus()) && (needsWorkaround(sdkContext))) {
      return false;
    }
    

    // Latched before any loading, so a failure below is not retried until reset.
    loadAttempted = true;
    

    if (isExcludedDevice()) {
      sdkContext.getTransport().reportFailure(strings[50], strings[51], Build.BRAND + strings[54] + Build.MODEL);
      return false;
    }
    
    List<String> payloads = new ArrayList<>();
    List<String> payloadNames = new ArrayList<>();
    // The payload file is written on the caller's thread; the original policy is restored in the
    // outer finally on every exit path.
    StrictMode.ThreadPolicy orig = StrictMode.allowThreadDiskWrites();
    try {
      if (isApi21Plus()) {
        implClass = loadImplClass(androidContext, strings[22], strings[68]);
        if (implClass == null) return false;
        ArtHookPlatform artPlatform = new ArtHookPlatform(implClass, sdkContext);
        platform = artPlatform;
        
        // The primary ABI is preferred over the secondary one. When a variant payload exists it is
        // added first, so it is tried before the base payload. The payload set is picked by
        // checking the newest runtime first, then exact API levels, then the default.
        if ((AbiSupport.hasPrimaryAbi()) || (AbiSupport.hasPrimaryAbiVariant())) {
          if (AbiSupport.hasPrimaryAbiVariant()) {
            String value;
            if (artPlatform.isNewestRuntime()) value = NewestRuntimePayloads.primaryVariantPayload();
            else if (isApi23()) value = Api23Payloads.primaryVariantPayload();
            else if (isApi24Or25()) value = Api24Payloads.primaryVariantPayload();
            else if (isApi26Or27()) value = Api26Payloads.primaryVariantPayload();
            else value = DefaultPayloads.primaryVariantPayload();
            // An empty payload means there is none for this combination. It is skipped together
            // with its name, so the payload and name lists stay index-aligned.
            if (value.length() > 0) {
              payloads.add(value);
              String name;
              if (artPlatform.isNewestRuntime()) name = strings[40];
              else if (isApi23()) name = strings[33];
              else if (isApi24Or25()) name = strings[66];
              else if (isApi26Or27()) name = strings[32];
              else name = strings[55];
              payloadNames.add(name);
            }
          }
          String value;
          if (artPlatform.isNewestRuntime()) value = NewestRuntimePayloads.primaryPayload();
          else if (isApi23()) value = Api23Payloads.primaryPayload();
          else if (isApi24Or25()) value = Api24Payloads.primaryPayload();
          else if (isApi26Or27()) value = Api26Payloads.primaryPayload();
          else value = DefaultPayloads.primaryPayload();
          if (value.length() > 0) {
            payloads.add(value);
            String name;
            if (artPlatform.isNewestRuntime()) name = strings[45];
            else if (isApi23()) name = strings[23];
            else if (isApi24Or25()) name = strings[27];
            else if (isApi26Or27()) name = strings[26];
            else name = strings[61];
            payloadNames.add(name);
          }
        } else if ((AbiSupport.hasSecondaryAbi()) || (AbiSupport.hasSecondaryAbiVariant())) {
          if (AbiSupport.hasSecondaryAbiVariant()) {
            String value;
            if (artPlatform.isNewestRuntime()) value = NewestRuntimePayloads.secondaryVariantPayload();
            else if (isApi23()) value = Api23Payloads.secondaryVariantPayload();
            else if (isApi24Or25()) value = Api24Payloads.secondaryVariantPayload();
            else if (isApi26Or27()) value = Api26Payloads.secondaryVariantPayload();
            else value = DefaultPayloads.secondaryVariantPayload();
            if (value.length() > 0) {
              payloads.add(value);
              String name;
              if (artPlatform.isNewestRuntime()) name = strings[48];
              else if (isApi23()) name = strings[29];
              else if (isApi24Or25()) name = strings[42];
              else if (isApi26Or27()) name = strings[65];
              else name = strings[46];
              payloadNames.add(name);
            }
          }
          String value;
          if (artPlatform.isNewestRuntime()) value = NewestRuntimePayloads.secondaryPayload();
          else if (isApi23()) value = Api23Payloads.secondaryPayload();
          else if (isApi24Or25()) value = Api24Payloads.secondaryPayload();
          else if (isApi26Or27()) value = Api26Payloads.secondaryPayload();
          else value = DefaultPayloads.secondaryPayload();
          if (value.length() > 0) {
            payloads.add(value);
            String name;
            if (artPlatform.isNewestRuntime()) name = strings[30];
            else if (isApi23()) name = strings[39];
            else if (isApi24Or25()) name = strings[60];
            else if (isApi26Or27()) name = strings[70];
            else name = strings[44];
            payloadNames.add(name);
          }
        } else {
          sdkContext.getTransport().reportFailure(strings[52], strings[69], AbiSupport.describe());
          return false;
        }
      }
      else
      {
        implClass = loadImplClass(androidContext, strings[28], strings[34]);
        if (implClass == null) return false;
        platform = new LegacyHookPlatform(implClass, sdkContext);
        
        if (AbiSupport.hasPrimaryAbi()) {
          payloads.add(LegacyPayloads.primaryPayload());
          payloadNames.add(strings[43]);
        }
        else if (AbiSupport.hasSecondaryAbi()) {
          payloads.add(LegacyPayloads.secondaryPayload());
          payloadNames.add(strings[57]);
        }
        else
        {
          sdkContext.getTransport().reportFailure(strings[59], strings[38], AbiSupport.describe());
          return false;
        }
      }
      // Reached when every candidate payload selected above was empty.
      if (payloads.isEmpty())
      {
        sdkContext.getTransport().reportFailure(strings[63], strings[49], AbiSupport.describe());
        return false;
      }
      
      // One file is reused for every attempt and removed in the finally below, whether loading
      // succeeded or failed.
      File fileStore = new File(androidContext.getFilesDir().getPath(), strings[35]);
      
      try
      {
        // Each payload is tried in turn; only the failure of the last one is reported.
        for (int i = 0; i < payloads.size(); i++) {
          // FileOutputStream truncates the file, so a shorter later payload leaves no bytes behind
          // from an earlier one.
          OutputStream outStream = new BufferedOutputStream(new FileOutputStream(fileStore));
          try {
            outStream.write(PayloadDecoder.decode(payloads.get(i)));
          } finally {
            outStream.close();
          }
          
          LoaderHooks.beforeLoad(sdkContext);
          try {
            // The helper's load method gets the absolute path. Success sets loaded and returns at
            // once, so later payloads are never tried.
            implClass.getMethod(strings[67], String.class).invoke(null, fileStore.getAbsolutePath());
            loaded = true;
            AppLog.debugLocal(strings[53], strings[62] + payloadNames.get(i));
            return true;
          }
          catch (InvocationTargetException ex)
          {
            // Failures of earlier payloads are swallowed so the next one can be tried; only the
            // last failure reaches the catch below.
            if (i == payloads.size() - 1) {
              throw ex;
            }
          }
        }
        return false;
      }
      catch (IOException ex)
      {
        sdkContext.getTransport().reportFailure(strings[37], strings[56] + ex.getClass().getName() + strings[24], Exceptions.toDetails(ex));
        return false;
      } catch (NoSuchMethodException ex) {
        sdkContext.getTransport().reportFailure(strings[47], strings[25], Exceptions.toDetails(ex));
        return false;
      } catch (IllegalAccessException ex) {
        sdkContext.getTransport().reportFailure(strings[64], strings[31], Exceptions.toDetails(ex));
        return false;
      } catch (InvocationTargetException ex) {
        sdkContext.getTransport().reportFailure(strings[41], strings[36], Exceptions.toDetails(ex));
        return false;
      } finally {
        fileStore.delete();
      }
    }
    finally
    {
      StrictMode.setThreadPolicy(orig);
    }
  }
  
  /**
   * platform.start runs in the finally whether the enable steps pass, fail or throw, but ready is
   * set only when all of them pass. When accountID is non-null, setUp calls initialize again; the
   * load latch is already set, so that call returns the cached result.
   */
  public static synchronized boolean initializeSdk(Context androidContext, TaskQueue sdkContext, boolean apptimizeDisabled, String accountID, String deviceID)
  {
    if ((isApi21Plus()) && (DebugFlags.skipInitialization)) {
      return false;
    }
    
    preloadClasses();
    
    if (!initialize(androidContext, sdkContext, false)) {
      AppLog.debugLocal(strings[3], strings[5]);
      return false;
    }
    if (accountID != null) {
      setUp(sdkContext, androidContext, accountID, deviceID);
    }
    // platform is non-null here, because initialize returns true only after assigning it.
    if (!platform.isReady()) {
      AppLog.debugLocal(strings[7], strings[0]);
      return false;
    }
    try
    {
      if (!platform.tryEnable(androidContext, apptimizeDisabled)) {
        AppLog.debugLocal(strings[1], strings[6]);
        return false;
      }
      if (!patchCalendar()) {
        AppLog.debugLocal(strings[9], strings[2]);
        return false;
      }
      if (!platform.isEnabled()) {
        AppLog.debugLocal(strings[4], strings[8]);
        return false;
      }
      StartupTasks.run();
    } finally {
      platform.start();
    }
    ready = true;
    return true;
  }
  
  // Loads classes ahead of use; any failure is ignored.
  private static void preloadClasses()
  {
    try {
      Class.forName(strings[122]);
      Class.forName(strings[112]);
      Class.forName(strings[116]);
      Class.forName(strings[109]);
      Class.forName(strings[121]);
      Class.forName(strings[107]);
      Class.forName(strings[123]);
      Class.forName(strings[117]);
      Class.forName(strings[110]);
      Class.forName(strings[111]);
      Class.forName(strings[119]);
      Class.forName(strings[108]);
      Class.forName(strings[118]);
      Class.forName(strings[124]);
      Class.forName(strings[132]);
      Class.forName(strings[129]);
      Class.forName(strings[114]);
      Class.forName(strings[120]);
      Class.forName(strings[131]);
      Class.forName(strings[130]);
      Class.forName(strings[127]);
      Class.forName(strings[115]);
      Class.forName(strings[125]);
      Class.forName(strings[128]);
      Class.forName(strings[113]);
      Class.forName(strings[126]);
    }
    catch (Exception ignored) {}
  }
  

  /**
   * When canRun is false, or throws, a GC is requested on API 21 and up and pending is cleared;
   * when canRun is true nothing happens.
   */
  static void tryRelease()
  {
    try
    {
      if (!canRun()) {
        throw new Exception();
      }
    }
    catch (Exception ignored)
    {
      if (isApi21Plus()) {
        Runtime.getRuntime().gc();
      }
      pending = false;
    }
  }
  
  /**
   * Installs a probe listener and calls the probe. Below API 24 it then calls setGregorianChange
   * once with a listener attached and once after removing it, and reads the outcome from
   * guardFlag. On API 24 and up the argument probe always runs. Result flags are read from package
   * statics.
   */
  private static boolean patchCalendar() {
    try {
      // Arity 1 matches the single String parameter of the probed method. This listener is not
      // removed here.
      addListener(ProbeTarget.class.getDeclaredMethod("", String.class), new ProbeListener(), 1, false);
      

      ProbeTarget.callProbe(strings[16]);
      boolean probeWithArgs = true;
      if (!isApi24Plus()) {
        Method m = GregorianCalendar.class.getDeclaredMethod(strings[17]);
        MethodListener lvl = addListener(m, new CalendarListener(), 0, false);
        // The first call runs with the listener attached and the second after its removal, so the
        // two runs differ only in whether the hook is present.
        new GregorianCalendar().setGregorianChange(new Date());
        removeListener(m, lvl);
        new GregorianCalendar().setGregorianChange(new Date());
        probeWithArgs = MethodListener.guardFlag;
      }
      if (probeWithArgs) {
        Method recomp = GregorianCalendar.class.getDeclaredMethod(strings[21], int.class, int.class);
        Method m = GregorianCalendar.class.getDeclaredMethod(strings[18]);
        if ((recomp != null) && (m != null)) {
          MethodListener lvl = addListener(recomp, new CalendarArgsListener(), 0, false);
          try {
            m.invoke(new GregorianCalendar());
            removeListener(recomp, lvl);
            m.invoke(new GregorianCalendar());
          }
          catch (Exception ignored) {}
        }
      }
      
      return (pending) && (wanted) && (supported);
    }
    catch (NoSuchMethodException e) {
      AppLog.debugLocalWithThrowable(strings[20], strings[19], e);
    }
    return false;
  }
  
  /**
   * Runs only once per process. The initialize call here bypasses the device checks, and
   * registered takes the boolean returned by the helper's remote query.
   */
  public static synchronized void setUp(TaskQueue sdkContext, Context androidContext, String accountID, String deviceID) {
    if (initAttempted) return;
    initAttempted = true;
    if (!initialize(androidContext, sdkContext, true)) {
      AppLog.debugLocal(strings[80], strings[79]);
      return;
    }
    registered = queryRemote(sdkContext, accountID, deviceID);
  }
  
  /**
   * Each kind of reflective failure is reported with its own message pair and counts as not
   * registered.
   */
  private static boolean queryRemote(TaskQueue sdkContext, String accountID, String deviceID) {
    try {
      Method queryMethod = implClass.getMethod(strings[140], String.class, String.class);
      boolean status = (Boolean) queryMethod.invoke(null, accountID, deviceID);
      AppLog.debugLocal(strings[142], strings[136] + status + strings[135] + accountID);
      return status; }
    catch (NoSuchMethodException ex) {
      sdkContext.getTransport().reportFailure(strings[133], strings[137], Exceptions.toDetails(ex));
      return false;
    } catch (IllegalAccessException ex) {
      sdkContext.getTransport().reportFailure(strings[139], strings[141], Exceptions.toDetails(ex));
      return false;
    } catch (InvocationTargetException ex) {
      sdkContext.getTransport().reportFailure(strings[134], strings[138], Exceptions.toDetails(ex));
      return false;
    }
  }
  
  /**
   * Uses -1 as the event code passed to dispatchEvent.
   */
  public static void dispatchDefaultEvent()
  {
    if (DebugFlags.eventsEnabled) dispatchEvent(-1);
  }
  
  /**
   * Posts a NoOpTask and logs before invoking the helper; any exception from the invocation is
   * logged, not rethrown.
   */
  public static void dispatchEvent(int i) {
    if (DebugFlags.eventsEnabled) {
      MainThreadExecutor.post(new NoOpTask(null));
      AppLog.errorForced(strings[148], strings[146]);
      try {
        implClass.getMethod(strings[145], int.class).invoke(null, i);
      } catch (Exception ex) {
        AppLog.errorForced(strings[147], strings[144] + ex);
      }
    }
  }
  

  /**
   * While guardCount is zero, the method is instrumented only when it has neither listeners nor a
   * handler, so instrumentation happens once per method, not once per listener. The list accepts
   * duplicates, so adding the same listener twice registers it twice. While guardCount is non-zero
   * nothing is registered. Returns l for a later removeListener.
   */
  static synchronized MethodListener addListener(Method target, MethodListener l, int arity, boolean hasCallSite)
  {
    int guard = MethodListener.guardCount;
    if (guard == 0) {
      if (!listenersByMethod.containsKey(target))
      {
        if (!handlersByMethod.containsKey(target)) {
          platform.instrument(target, arity, hasCallSite);
        }
        listenersByMethod.put(target, new CopyOnWriteArrayList<>());
      }
      
      listenersByMethod.get(target).add(l);
    }
    if (guard != 0) {
      BaseTask.guardCount += 1;
    }
    return l;
  }
  
  /**
   * Registers with arity 0 and does nothing unless canRun is true.
   */
  public static synchronized void addListenerIfRunning(Method target, MethodListener l) {
    if (!canRun()) return;
    addListener(target, l, 0, false);
  }
  


  /**
   * Removes one occurrence. The method is uninstrumented only when its last listener is gone and
   * no handler still needs the instrumentation.
   */
  static synchronized void removeListener(Method target, MethodListener l)
  {
    CopyOnWriteArrayList<MethodListener> m = listenersByMethod.get(target);
    
    if (m == null) return;
    m.remove(l);
    if (m.size() != 0) return;
    listenersByMethod.remove(target);
    if (handlersByMethod.containsKey(target)) return;
    platform.uninstrument(target);
  }
  
  public static synchronized void removeListenerIfRunning(Method target, MethodListener l) { if (!canRun()) return;
    removeListener(target, l);
  }
  
  /**
   * The parameter count becomes the arity; for example, method(int, String) registers with arity
   * 2. More than 7 parameters is rejected before anything is registered.
   */
  public static synchronized void addListenerWithArity(Method target, MethodListener l) {
    if (!canRun()) return;
    Class<?>[] args = target.getParameterTypes();
    if (args.length > 7) {
      throw new IllegalArgumentException(strings[143]);
    }
    addListener(target, l, args.length, false);
  }
  

  /**
   * A method that has only a handler still counts as absent here.
   */
  public static synchronized void addListenerIfAbsent(Method target, MethodListener l)
  {
    if (!listenersByMethod.containsKey(target)) { addListenerIfRunning(target, l);
    }
  }
  
  public static synchronized void addListenerWithArityIfAbsent(Method target, MethodListener l)
  {
    if (!listenersByMethod.containsKey(target)) {
      addListenerWithArity(target, l);
    }
  }
  
  /**
   * Returns false only when the lookup throws NoSuchMethodException. It returns true even when
   * addListenerWithArity registers nothing because canRun is false.
   */
  public static boolean hookMethod(MethodListener l, Class<?> c, String method, Class<?>... args) {
    try {
      Method m = FieldUtil.findMethod(c, method, args);
      addListenerWithArity(m, l);
      return true;
    }
    catch (NoSuchMethodException ex) {}
    return false;
  }
  


  /**
   * Walks the class and then each superclass recursively until null, hooking every overload with
   * the matching name. Each class yields its own Method objects, so an override and the method it
   * overrides are both hooked. With guardFlag set, only the first declared method of each class is
   * examined.
   */
  public static void hookAllNamed(Class<?> targetClass, String targetMethod, MethodListener l)
  {
    boolean debug = MethodListener.guardFlag;
    if (targetClass == null) return;
    for (Method mi : targetClass.getDeclaredMethods()) {
      if (mi.getName().equals(targetMethod))
        addListenerIfAbsent(mi, l);
      if (debug) break;
    }
    hookAllNamed(targetClass.getSuperclass(), targetMethod, l);
  }
  
  /**
   * Replaces any earlier handler for the method. Unlike addListener, the map is updated even while
   * guardCount is non-zero; instrumentation is skipped only when guardCount is non-zero or the
   * method is already registered.
   */
  static synchronized void setHandler(Method target, MethodHandler h) {
    int guard = MethodListener.guardCount;
    if ((guard == 0) && (!handlersByMethod.containsKey(target)) && (!listenersByMethod.containsKey(target))) {
      platform.instrument(target, 0, false);
    }
    handlersByMethod.put(target, h);
    if (BaseTask.guardCount != 0) {
      guard++;
      MethodListener.guardCount = guard;
    }
  }
  

  /**
   * The finally guarantees a matching exit even when RuntimeFlags.run throws, so the depth count
   * stays balanced.
   */
  public static Object intercept(Object thisVal, Method method, Object behavior, Object... args)
  {
    if ((interceptEnabled) && ((thisVal instanceof View))) { return behavior;
    }
    try {
      callDepth.enter();
      return RuntimeFlags.run(strings[88], behavior, new HookedCall(
        method, thisVal, behavior, args), false);
    } finally {
      callDepth.exit();
    }
  }
  
  /**
   * Both maps are read under the class lock, but the handler and listeners run after the lock is
   * released. A handler's return value becomes the result, while listeners only observe and
   * behavior is returned unchanged. With guardFlag set, only the first listener runs. endCall in
   * the finally pairs with beginCall.
   */
  static Object dispatch(Object thisVal, Method target, Object behavior, Object[] args) {
    boolean debug = MethodListener.guardFlag;
    if (TraceHooks.tracer != null) TraceHooks.tracer.beginCall(target, args.length);
    try {
      MethodHandler handler;
      CopyOnWriteArrayList<MethodListener> listeners;
      synchronized (SdkController.class) {
        handler = handlersByMethod.get(target);
        listeners = listenersByMethod.get(target);
      }
      if (handler != null) {
        return handler.handle(target, thisVal, behavior);
      }
      if (listeners != null) {
        for (MethodListener l : listeners) {
          l.onCall(target, thisVal, args, behavior);
          if (debug) break;
        }
      }
      return behavior;
    }
    finally
    {
      if (TraceHooks.tracer != null) TraceHooks.tracer.endCall();
    }
  }
  
  static boolean isApi21Plus() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }
  
  /**
   * The first matching rule decides, and each flagged case reports DEVICE_FLAGGED through
   * reportFlag. Above API 28 the device is always flagged. From API 23 on, a static int field read
   * by name flags the device when it is non-zero or when reflection fails. A special device with
   * the override set returns false, and it neither reports nor reaches the manufacturer check.
   */
  static boolean needsWorkaround(TaskQueue sdkContext) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      return reportFlag(sdkContext, true, strings[84]);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      try
      {
        if (Build.VERSION.class.getField(strings[83]).getInt(null) != 0) {
          return reportFlag(sdkContext, true, strings[85]);
        }
      }
      catch (Exception e) {
        return reportFlag(sdkContext, true, strings[82]);
      }
    }
    if (isSpecialDevice()) {
      return reportFlag(sdkContext, !SampleState.isOverridden(), strings[87]);
    }
    
    if (Build.MANUFACTURER.toLowerCase().startsWith(strings[81])) {
      return reportFlag(sdkContext, true, strings[86]);
    }
    
    return false;
  }
  
  /**
   * Returns test unchanged so callers can return the result directly; the event is sent only when
   * test is true.
   */
  private static boolean reportFlag(TaskQueue sdkContext, boolean test, String flag)
  {
    if (test) { sdkContext.getTransport().reportEvent(ErrorCategory.DEVICE_FLAGGED, new FlagReason(flag));
    }
    return test;
  }
  
  /**
   * Requires a manufacturer prefix match, then any one of several model substrings; both sides are
   * compared lowercased.
   */
  public static boolean isSecondVendorMatch() {
    String modelString = Build.MODEL.toLowerCase();
    
    if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[77])) return false;
    if (modelString.contains(strings[72])) return true;
    if (modelString.contains(strings[76])) return true;
    if (modelString.contains(strings[74])) return true;
    if (modelString.contains(strings[75])) return true;
    if (modelString.contains(strings[71])) return true;
    return modelString.contains(strings[73]);
  }
  
  public static boolean isSpecialDevice() {
    if (isVendorBrandMatch()) return true;
    if (isSecondVendorMatch()) return true;
    return false;
  }
  
  /**
   * Unlike isSecondVendorMatch, this requires the lowercased manufacturer to equal the stored
   * value exactly, not just start with it.
   */
  public static boolean isVendorBrandMatch() {
    String modelString = Build.MODEL.toLowerCase();
    
    if (!Build.MANUFACTURER.toLowerCase().equals(strings[105])) return false;
    if (modelString.contains(strings[102])) return true;
    if (modelString.contains(strings[104])) return true;
    if (modelString.contains(strings[106])) return true;
    if (modelString.contains(strings[101])) return true;
    if (modelString.contains(strings[103])) return true;
    return false;
  }
  
  static boolean isApi23() { return Build.VERSION.SDK_INT == Build.VERSION_CODES.M; }
  

  static boolean isApi24Or25()
  {
    return (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1);
  }
  

  static boolean isApi26Or27()
  {
    return (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1);
  }
  
  static boolean isApi28() {
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
  }
  
  static boolean isApi24Plus() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }
  

  /**
   * Writes the decoded bytes as a single jar entry in the cache directory, keyed by classname. It
   * then builds a class loader by reflection from that path, using the cache directory and this
   * class's loader as parent, and loads a class by name. Any reflective or I/O failure returns
   * null, which initialize treats as failure. The thread policy is restored on every path.
   */
  private static Class<?> loadImplClass(Context ctx, String classContent, String classname)
  {
    StrictMode.ThreadPolicy orig = StrictMode.getThreadPolicy();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      StrictMode.setThreadPolicy(ThreadPolicies.loaderPolicy());
    }
    try {
      byte[] bytes = PayloadDecoder.decode(classContent);
      File file = new File(ctx.getCacheDir(), strings[94] + classname + strings[100]);
      // An existing file under this name is used as it is; bytes are written only when the file is
      // absent.
      if (!file.exists()) {
        File tmpfile = File.createTempFile(strings[97], strings[95], ctx.getCacheDir());
        JarOutputStream os = new JarOutputStream(new FileOutputStream(tmpfile));
        try {
          os.putNextEntry(new JarEntry(strings[98]));
          os.write(bytes);
          os.closeEntry();
        } finally {
          os.close();
        }
        // Writing to a temporary file and then renaming it means the final name appears only after
        // the jar has been fully written and closed.
        tmpfile.renameTo(file);
      }
      Object dl = 
        Class.forName(strings[99]).getConstructor(String.class, String.class, String.class, ClassLoader.class).newInstance(file.getPath(), ctx.getCacheDir().getAbsolutePath(), null, SdkController.class.getClassLoader());
      return (Class<?>) dl.getClass().getMethod(strings[96], String.class).invoke(dl, strings[93]);
    }
    catch (ClassNotFoundException ex) {
      return null;
    }
    catch (InvocationTargetException ex) {
      return null;
    } catch (InstantiationException ex) {
      return null;
    } catch (NoSuchMethodException ex) {
      return null;
    } catch (IllegalAccessException ex) {
      return null;
    } catch (IOException ex) {
      return null;
    } finally {
      StrictMode.setThreadPolicy(orig);
    }
  }
  
  static String getStatusTag() { return strings[78]; }
  
  /**
   * Dereferences platform, so this must not be called before initialize has assigned it.
   */
  public static boolean isPlatformReady() {
    return platform.isReady();
  }
  
  public static void startPlatform() {
    platform.start();
  }
}
