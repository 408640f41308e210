/*
 * Gathers facts about the running app, process and device: stored identifiers and tokens, install
 * and version-change status, debuggability, CPU ABI family, process names, the foreground
 * activity, clipboard text and a device-info JSON object. All members are static, and the install,
 * version-change, debuggable and CPU ABI answers are worked out once and then cached in static
 * fields. Preference keys, reflection names, log messages and comparison values all come from the
 * strings table, which is decoded when the class loads, so every other member depends on that
 * initializer having run. Persistent values go through ComponentFactory's getString, putString and
 * runTask, and package metadata comes from PackageManager.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and is called directly on the class.
 */
public class IdentityManager {

    // string table, decoded once at class load
    static final String[] strings = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", ""
    });

    /**
     * Decodes the array in place and returns the same array, so the static initializer ends up
     * holding the decoded values. Each character is XORed with one of five keys, chosen by its
     * position modulo 5. For example, the character at position 7 uses case 2 (7 % 5 = 2) and so
     * is XORed with 39. Applying the same XOR again restores the input, and an empty entry comes
     * back empty.
     */
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key cycle restarts at position 0 for every string, so equal strings always
                // decode to equal results.
                switch (j % 5) {
                    case 0:
                        key = 92;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 39;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes each decoded value the canonical instance, so it can be shared with
            // equal literals elsewhere.
            encoded[i] = new String(chars).intern();
        }
        return encoded;
    }

    final public static String tag = IdentityManager.class.getSimpleName();

    // will not be filled until explicitly needed via isFirstInstall or isVersionChanged
    private static Boolean firstInstall = null;
    private static Boolean versionChanged = null;

    /**
     * Returns the value stored under strings[28], or null if none is stored. When it is missing,
     * StoredIdTask receives the same AtomicReference and runs through ComponentFactory.runTask.
     * Whatever that task has placed in the reference by the time runTask returns is what this
     * method returns.
     */
    public static String getStoredId(Context context, TaskQueue sdkContext) {

        final Context appContext = context.getApplicationContext();

        // An AtomicReference is used so the task object can write a result that this method then
        // reads back.
        final AtomicReference<String> result = new AtomicReference<>(null);

        // get stored id and return
        result.set(ComponentFactory.getInstance().getString(appContext, strings[28], null));

        if (result.get() == null) {
            ComponentFactory.getInstance().runTask(appContext, new StoredIdTask(result));
        }

        return result.get();
    }

    // First install means the application was totally absent and is installed by the user.
    // We use the presence of a stored version string to identify an existing installation.
    public static boolean isFirstInstall(Context context, TaskQueue sdkContext) {
        // The first call to either isFirstInstall or isVersionChanged fills both cached flags, so
        // the version check runs at most once per process while the flags stay set.
        if (firstInstall == null) {
            checkVersion(context, sdkContext);
        }
        return firstInstall;
    }

    // Version changed means the application was already installed and is being updated.
    // We store the last-run versionCode & versionName in order to compare with current
    // details. If a change is found, the new details are stored for comparison next time.
    public static boolean isVersionChanged(Context context, TaskQueue sdkContext) {
        if (versionChanged == null) {
            checkVersion(context, sdkContext);
        }
        return versionChanged;
    }

    /**
     * Both flags are set to false before anything else. If the package lookup then fails, both
     * cached values are non-null, the callers can unbox them, and the lookup is not retried.
     */
    private static void checkVersion(Context context, TaskQueue sdkContext) {
        firstInstall = false;
        versionChanged = false;

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.errorWithThrowable(tag, strings[40], e);
            return;
        }
        // The version string combines versionName and versionCode, separated by a space. A change
        // in either one therefore counts as a version change.
        String versionString = pInfo.versionName + " " + pInfo.versionCode;

        String storedVersionString = ComponentFactory.getInstance().getString(context, strings[39], null);

        // The app counts as a first install only when no stored version string exists at all.
        firstInstall = storedVersionString == null;

        // A missing stored version also counts as a change, so a first install reports both flags
        // as true.
        if (storedVersionString == null || !versionString.equals(storedVersionString)) {

            // stored version does not match current, it changed.
            versionChanged = true;

            // store current version
            ComponentFactory.getInstance().putString(context, strings[38], versionString);
        }
    }

    /**
     * Reads the value stored under strings[34] and returns null when nothing is stored.
     */
    public static String getStoredToken(Context context) {
        return ComponentFactory.getInstance().getString(context, strings[34], null);
    }

    /**
     * The write is handed to ComponentFactory.runTask as a StoreValueTask instead of being done
     * here.
     */
    public static void storeValue(Context context, final String value) {
        ComponentFactory.getInstance().runTask(context, new StoreValueTask(value));
    }

    /**
     * Compares the main looper with the calling thread's looper. A thread without a looper gets
     * null from myLooper and so is reported as not the main thread.
     */
    public static boolean isOnMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false both when no activity can be found and when the found activity lacks window
     * focus.
     */
    public static boolean isActivityFocused(Context context) {
        Activity activity = findActivity(context);
        if (activity != null && activity.hasWindowFocus()) {
            return true;
        }
        return false;
    }
    /**
     * Tries to acquire the currently running (not paused) activity
     */
    public static Activity findActivity(Context context) {
        // Already has activity context
        if (context instanceof Activity) {
            // The cheap checks come first: the context itself, then one level of ContextWrapper
            // base. Only when both fail does the code fall back to reflection.
            return (Activity) context;
        }

        // Acquire activity if avail
        if (context instanceof ContextWrapper) {
            final Context base = ((ContextWrapper) context).getBaseContext();
            if (base instanceof Activity) {
                return (Activity) base;
            }
        }

        // This call is paired with SdkController.releasePlatform in the finally block, which runs
        // on every exit from the reflection path, including returns and caught exceptions.
        SdkController.isConfigured();

        // Reflection-mediated extraction
        try {
            final Class<?> activityThreadClass = Class.forName(strings[8]);
            // The method named by strings[0] is invoked with a null receiver, so it must be static
            // and take no arguments. Its result is the object whose field is read next.
            final Object activityThread = activityThreadClass.getMethod(strings[0]).invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField(strings[5]);

            activitiesField.setAccessible(true);

            // The field value is treated as a Map, and only its values, the per-activity records,
            // are examined.
            final Object activities = activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }

            // Returns the activity from the first record whose boolean field strings[12] is false.
            // Map iteration order decides which activity wins when several records pass that test.
            for (final Object activityRecord : ((Map) activities).values()) {
                final Class activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField(strings[12]);
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    final Field activityField = activityRecordClass.getDeclaredField(strings[7]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

            return null;
        } catch (ClassNotFoundException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[1], ex);
            return null;
        } catch (IllegalAccessException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[11], ex);
            return null;
        } catch (InvocationTargetException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[9], ex);
            return null;
        } catch (NoSuchFieldException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[2], ex);
            return null;
        } catch (NoSuchMethodException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[6], ex);
            return null;
        } catch (ClassCastException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[10], ex);
            return null;
        } catch (NullPointerException ex) {
            AppLog.errorLocalWithThrowable(tag, strings[4], ex);
            return null;
        } catch (Exception ex) {
            AppLog.errorLocalWithThrowable(tag, strings[3], ex);
            return null;
        } finally {
            SdkController.releasePlatform();
        }
    }

    // will not be filled until explicitly needed via isDebuggable
    private static Boolean debuggable = null;

    /**
     * Synchronized, so concurrent first calls compute and store the cached answer only once.
     */
    public static synchronized boolean isDebuggable(Context context, TaskQueue sdkContext) {
        if (debuggable == null) {
            debuggable = checkDebuggable(context, sdkContext);
        }
        return debuggable;
    }

    /**
     * Reports debuggable when the manifest flag is set. Otherwise it reports debuggable when any
     * signing certificate's subject contains every entry of certificateKeys. Returns false when
     * the package lookup fails, when the certificate factory is unavailable, or when no
     * certificate matches.
     */
    private static boolean checkDebuggable(Context context, TaskQueue sdkContext) {

        // first, use the official method
        if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            return true;
        }

        // next, check the subjects of the signing certificates
        PackageInfo packageInfo;
        try {
            packageInfo =
                context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.warningLocalWithThrowable(tag, strings[31], e);
            return false;
        }

        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance(strings[32]);
        } catch (CertificateException e) {
            AppLog.warningLocalWithThrowable(tag, strings[33], e);
            return false;
        }

        // A certificate that fails to parse is logged and skipped, and the loop continues with the
        // next signature.
        for (int i = 0; i < packageInfo.signatures.length; i++) {
            try {
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(packageInfo.signatures[i].toByteArray()));
                // The subject name is split into pieces that go into a set, so the order and
                // repetition of those pieces have no effect on the containsAll test.
                HashSet set = new HashSet(Arrays.asList(cert.getSubjectX500Principal().getName().split("")));
                if (set.containsAll(certificateKeys)) {
                    return true;
                } else {
                    // signed with another certificate; report it if the app is flagged debuggable
                    if (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) && sdkContext != null) {
                        sdkContext.getTransport().report(ErrorCategory.DEBUG_CERTIFICATE, new CertificateInfo(cert));
                    }
                }
            } catch (CertificateException e) {
                AppLog.warningWithThrowable(tag, strings[30], e);
            }
        }
        return false;
    }

    /**
     * This initializer runs after the strings table, which is declared earlier in the class, so
     * entries 51 to 53 are already decoded when this set is built.
     */
    private static final Set<String> certificateKeys = new HashSet<>(Arrays.asList(strings[51],strings[52], strings[53]));

    /**
     * Returns custom device name if specified in the options.
     * Otherwise, returns a string of the form <model + first 6 chars of installation ID>
     * e.g. "TG Note Pro 52ceaa"
     * @param options the ApptimizeOptions that possibly contain a custom device name
     * @param installationId the current installationId
     * @return the device name
     */
    public static String getDeviceName(ApptimizeOptions options, String installationId) {
        // Precondition for the default path: installationId must be non-null and at least 6
        // characters long, because substring(0, 6) needs that many.
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }

        /*
        Generate a default that looks like "TG Note Pro 52ceaa":
          Build.MODEL:            TG Note Pro
          Installation ID prefix: 52ceaa
        */

        return Build.MODEL + " " + installationId.substring(0, 6);
    }

    /**
     * Builds a small flat object of four fixed key/value pairs plus the app version name, which
     * falls back to strings[44] when the package lookup fails.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean alternateId) throws JSONException {
        JSONObject device = new JSONObject();

        device.put(strings[26], strings[23]);

        device.put(strings[25],  strings[27]);
        device.put(strings[24], Build.VERSION.RELEASE);
        device.put(strings[21], alternateId);
        device.put(strings[22],getAppVersionName(context));

        return device;
    }

    /**
     * Caches the primary ABI after the first call to getCpuAbi; the value cannot change while the
     * process runs.
     */
    private static String cpuAbi = null;

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Devices below Lollipop only offer the single Build.CPU_ABI. On newer versions the first
        // SUPPORTED_ABIS entry is used, which is the most preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    /**
     * True only when the ABI starts with strings[42], is not exactly strings[41], and is not
     * caught by matchesExcludedCpuAbiFamily.
     */
    public static boolean matchesCpuAbiFamily() {
        String abi = getCpuAbi();
        if (!abi.startsWith(strings[42]) || abi.equals(strings[41])) {
            return false;
        }

        if (IdentityManager.matchesExcludedCpuAbiFamily()) {
            return false;
        }

        return true;
    }

    /**
     * An ABI is excluded when it equals strings[36] exactly or starts with strings[35].
     */
    public static boolean matchesExcludedCpuAbiFamily() {
        String abi = getCpuAbi();
        if (abi.equals(strings[36])) {
            return true;
        }

        if (abi.startsWith(strings[35])) {
            return true;
        }

        return false;
    }

    public static boolean cpuAbiHasSuffix() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.endsWith(strings[29]);
    }

    public static boolean isCpuAbiExactMatch() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals(strings[50]);
    }

    /**
     * On the main thread the clipboard is read directly. On any other thread a
     * ClipboardReaderThread fills the reference, and this thread blocks until it finishes. Returns
     * null when there is no clipboard service, when access is denied, or when the wait is
     * interrupted.
     */
    private static ClipData readClipboard(final Context context) {
        if (IdentityManager.isOnMainThread()) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(strings[17]);
                if (clipboard == null) {
                    AppLog.verboseForced(tag, strings[20]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            } catch (SecurityException e) {
                // Execution falls through to the final return, so a denied read yields null.
                AppLog.verboseForced(tag, strings[18]);
            } catch (NullPointerException e) {
                // Defend sometimes this is null
            }
        } else {
            // Read the clipboard on a separate thread and wait for it
            final AtomicReference<ClipData> extractedData = new AtomicReference<ClipData>(null);

            Thread t = new ClipboardReaderThread(context, extractedData);
            t.start();

            try {
                // join waits with no timeout, so the caller blocks for as long as the reader
                // thread runs.
                t.join();
            } catch (InterruptedException ex) {
                AppLog.infoForced(tag, strings[19]);
                Thread.interrupted();
                return null;
            }

            return extractedData.get();
        }

        return null;
    }

    /**
     Returns the text of the first clipboard item
     */
    public static String getClipboardText(final Context context) {
        ClipData clipData = readClipboard(context);
        if (clipData == null || clipData.getItemCount() == 0) {
            AppLog.debugForced(tag, strings[43]);
            return null;
        }

        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        if (text == null) {
            return null;
        }

        return text.toString();
    }

    /**
     * Compares the process name declared for the application with the name of the current process.
     * When getCurrentProcessName cannot find the process it returns "", so the result is false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            String actual = pi.applicationInfo.processName;
            String expected = getCurrentProcessName(context);
            return actual.equals(expected);
        } catch (PackageManager.NameNotFoundException ex) {
            AppLog.errorForced(tag, strings[46]);
            return false;
        }
    }

    /**
     * Looks at all the activities in the current package in the AndroidManifest.
     * Check if they belong to the 'main' process.
     * If they're not, then there has to be a second process because all the extra activities need one.
     */
    public static boolean hasActivityInOtherProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            // Returns true as soon as one activity declares a process name that differs from the
            // application's process name.
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException ex) {
            // Assume there's a bug and there are other processes.
            AppLog.errorForced(tag, strings[16]);
            return true;
        }

        return false;
    }

    /**
     * Finds the running process whose pid equals this process's pid. Returns "" when the system
     * gives no process list or when no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(strings[13]);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            AppLog.verboseForced(tag, strings[15]);
            return "";
        }
        final int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == myPid) {
                return process.processName;
            }
        }

        AppLog.verboseForced(tag, strings[14]);
        return "";
    }

    /**
     * Looks up the manifest-declared process of the service whose name matches serviceName
     * exactly. Returns "" when no service matches or the package lookup fails.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service.name != null &&
                        service.name.equals(serviceName)) {
                        return service.processName;
                    }
                }
            }
            AppLog.verboseForced(tag, strings[49] + serviceName + strings[47]);
            return "";
        } catch (PackageManager.NameNotFoundException ex) {
            AppLog.errorForced(tag, strings[48]);
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.errorWithThrowable(tag, strings[45], e);
            return strings[44];
        }
    }

    /**
     * Only a lowercase first letter is capitalized; the rest of the string is left as is. For
     * example, manufacturer "acme" and model "X1" give "Acme X1". The manufacturer string must be
     * non-empty, because charAt(0) is read.
     */
    public static String getDeviceDisplayName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + android.os.Build.MODEL;
    }

    // Android OS SDK level (int), 2.3.3 == SDK_INT 10
    public static String getSdkVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Created once when the class loads. It is null when there is no main looper, and
     * runOnUiThread then uses the background executor instead.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    public static boolean isExplicitlyEnabled(Activity activity) {
        return (activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

    /**
     * The task is wrapped in a RuntimeFlagsRunnable and posted to the main looper's queue, so it
     * runs later, not inside this call.
     */
    public static void runOnUiThread(BaseTask task) {
        final RuntimeFlagsRunnable runnable = new RuntimeFlagsRunnable(task);

        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            SdkExecutors.background.submit(runnable);
        }
    }

    /**
     * StrictMode is relaxed to allow disk writes only while the File is built. The old policy is
     * restored in finally, even if building the File throws.
     */
    public static File getStorageFile() {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            return new File(Environment.getExternalStorageDirectory(), strings[37]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }


    /**
     * Uses the thread id, cast to int, as the TrafficStats tag. Values from -256 to -1 are
     * reserved by TrafficStats, so they are moved up in steps of 100 until they leave that range.
     * For example, -200 becomes -100 and then 0, and -256 becomes -156, then -56, then 44.
     */
    public static void tagThreadForTraffic() {
        int tagNumber = (int) Thread.currentThread().getId();
        while (tagNumber >= -256 && tagNumber <= -1) {
            tagNumber += 100;
        }
        TrafficStats.setThreadStatsTag(tagNumber);
    }
}
