/*
 * Decides whether this process may keep and report a cached identifier and use forced local
 * logging. It bases that on entries left by earlier sessions, on a small id file in the app cache
 * directory, and on string sets held in ComponentFactory's string store. The constructor does all
 * the start-up work: it resolves the process name, reads the old primary and secondary entries,
 * then reads and deletes the id file. From these it derives cachedId and the allowed, enabled and
 * overridden flags. Afterwards, applyConfig can turn enabling on and log prefixes forced messages
 * while enabled. writeCache and clearCache manage the id file, and flush reports the old log and
 * the id through the task queue's transport.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCache {

    /**
     * Filled once by the static initializer; the class looks up its messages, store keys and
     * file-name parts here by index.
     */
    private static final String[] strings;
    /**
     * True only when a stored set read in the constructor contains the current company name; both
     * early-return paths leave it false.
     */
    private final boolean allowed;
    /**
     * Picks the log prefix when not overridden, and together with the process-name flag decides
     * whether the constructor reads anything from disk.
     */
    private final boolean isPrimary;
    private final Context appContext;
    /**
     * Stays empty unless the service process name is requested and found; an empty name selects
     * the default branch in each build helper.
     */
    private String processName = "";
    /**
     * Entries from earlier sessions; flush clears primaryData after sending its log.
     */
    CacheEntry primaryData = null;
    CacheEntry secondaryData = null;

    /**
     * Non-null once the id file or one of the two fallback checks in the constructor supplies a
     * value; flush reports it.
     */
    private String cachedId = null;
    private static final String TAG = SdkCache.class.getSimpleName();
    private boolean enabled = false;
    /**
     * When true, log uses the company-name prefix.
     */
    private boolean overridden = false;
    /**
     * Null on both early constructor paths.
     */
    private final File cacheFile;

    /**
     * processName must be resolved before buildCacheKey, buildPrefix and buildCacheFileName run,
     * since each of them reads it.
     */
    public SdkCache(Context applicationContext, TaskQueue tq, boolean useServiceProcessName, boolean isPrimary) {
        appContext = applicationContext.getApplicationContext();

        this.isPrimary = isPrimary;

        //Neither primary nor using the process name: skip the cache
        if (!isPrimary && !useServiceProcessName) {
            // Logging stays on but nothing is allowed, so isUnavailable returns false for such an
            // instance.
            cacheFile = null;
            allowed = false;
            enabled = true;
            return;
        }

        // API levels below KitKat take the same path as above and log a line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            allowed = false;
            enabled = true;
            Apptimize.log(strings[32]);
            return;
        }

        // Takes the name of the running process whose pid matches this one; if nothing matches or
        // the lookup throws, processName stays empty.
        if (useServiceProcessName) {
            try {
                final int pid = android.os.Process.myPid();
                final ActivityManager manager = (ActivityManager) applicationContext.getSystemService(strings[23]);
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                //Keep the default process name
            }
        }

        //Check for old files from previous sessions
        primaryData = FileUtils.readEntry(applicationContext, tq, buildCacheKey());
        if (primaryData != null) {
            AppLog.debugLocal(TAG, strings[31] + primaryData.getDate().getTime() + " " + primaryData.getDate() + strings[30] + primaryData.getLog());
        }

        secondaryData = FileUtils.readSecondaryEntry(applicationContext, tq, buildPrefix());
        if (secondaryData != null) {
            AppLog.debugLocal(TAG, strings[21] + secondaryData.getDate().getTime() + " " + secondaryData.getDate());
        }

        // Disk reads are briefly permitted for the id file, and the previous thread policy is
        // restored in finally even when reading throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(applicationContext.getCacheDir(), buildCacheFileName());
            cachedId = readCachedId();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        //Remove file if we have a valid cached id
        if (cachedId != null) {
            // The id is recorded before the file is deleted, so a given id file is consumed once.
            recordSession();
            cacheFile.delete();
        }
        //Check the log of the old session
        if (primaryData != null && primaryData.getLog() != null && primaryData.getLog().length() > 0) {
            final String[] array = primaryData.getLog().split("");
            // A marker at the start of the old log replaces any id read from the file with a fixed
            // value and records the session again.
            if (array.length > 0 && array[0].equals(strings[26])) {
                cachedId = strings[29];
                recordSession();
            }

        }
        //If still no id, check whether both old entries are less than a minute apart
        if (cachedId == null && primaryData != null && secondaryData != null &&
                primaryData.getDate().getTime() < secondaryData.getDate().getTime() + 60 * 1000 /* 1 minute */) {
            // Example: a primary entry at 100000 ms and a secondary at 50000 ms give 100000 <
            // 110000, so a fixed value becomes the id; a primary at 120000 ms would not.
            cachedId = strings[28];
            recordSession();
        }

        //Apply existing config
        final Set<String> enabledCompanies = loadSet(strings[25]);
        allowed = enabledCompanies.contains(Exceptions.getCompanyName());
        AppLog.debugLocal(TAG, strings[24] + allowed + strings[22] + enabledCompanies);

        final Set<String> overrideCompanies = loadSet(strings[27]);
        // enabled and overridden get the same value, so logging enabled on this path always uses
        // the company prefix.
        enabled = overridden = overrideCompanies.contains(Exceptions.getCompanyName());

    }

    /**
     * Returns the first token of the id file, split by the delimiter from the table. Returns null
     * when the file is absent or empty, or when reading fails, in which case the error is only
     * logged. Needs cacheFile to be set.
     */
    public String readCachedId() {
        if (!cacheFile.exists()) {
            return null;
        }

        String result = null;
        Scanner sc = null;
        try {
            sc = new Scanner(cacheFile, strings[12]);
            result = sc.useDelimiter(strings[11]).next();
        } catch (Exception e) {
            AppLog.debugLocal(TAG, strings[13] + e);
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        return result;
    }

    /**
     * Logs cachedId through a forced warning, then adds the company name to a set loaded from the
     * store and writes a set back as a JSON array string.
     */
    private void recordSession() {
        final String companyName = Exceptions.getCompanyName();
        AppLog.warningForced(TAG, strings[18] + cachedId);

        final Set<String> disableCompanies = loadSet(strings[19]);
        disableCompanies.add(companyName);
        saveValue(strings[20], new JSONArray(disableCompanies).toString());
    }

    /**
     * The override list is saved in try and the enable check runs in finally, so a failure while
     * saving still lets a listed company be enabled. onEnabled runs outside the lock and only on a
     * false-to-true change, so repeated configs trigger it once.
     */
    public void applyConfig(JSONObject json) {
        final Set<String> enabledCompanies = parseSet(json, strings[14]);
        try {
            final Set<String> overrideCompanies = parseSet(json, strings[16]);
            final JSONArray array = new JSONArray(overrideCompanies);
            saveValue(strings[15], array.toString());
        } finally {
            if (enabledCompanies.contains(Exceptions.getCompanyName())) {
                boolean callOnEnable = false;
                synchronized (this) {
                    callOnEnable = !enabled;
                    enabled = overridden = true;
                }
                if (callOnEnable) {
                    Apptimize.onEnabled();
                }
            }
        }
    }

    /**
     * An empty process name gives one prefix plus the company name; otherwise another prefix, the
     * process name and the company name are joined.
     */
    private String buildCacheFileName() {
        return processName.equals("") ? strings[4] + Exceptions.getCompanyName() : strings[3] + processName + "" + Exceptions.getCompanyName();
    }

    /**
     * Uses the same empty-name rule as the file name and the prefix.
     */
    private String buildCacheKey() {
        return processName.equals("") ? strings[7] : strings[6] + processName;
    }

    private String getDefaultKey() {
        return strings[17];
    }

    private String buildPrefix() {
        return processName.equals("") ? strings[2] : strings[1] + processName;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getCachePath(final Context c) {
        final File f = FileUtils.getFile(c, buildCacheKey());
        return f.getAbsolutePath();
    }

    /**
     * DebugFlags.useDebugDirectory switches the base to the identity storage file; otherwise
     * FileUtils resolves the default key.
     */
    public String getDataPath(final Context c) {
        final File dir;
        if (DebugFlags.useDebugDirectory) {
            dir = new File(IdentityManager.getStorageFile(), getDefaultKey());
        } else {
            dir = FileUtils.getFile(c, getDefaultKey());
        }
        return dir.getAbsolutePath();
    }

    public synchronized void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false and writes nothing when disabled. Otherwise it picks the prefix by overridden
     * first, then isPrimary, and sends the message to the forced local logger for the level. It
     * returns true even when no level case matches.
     */
    public boolean log(final ApptimizeOptions.LogLevel level, final String tag, final String msg) {
        if (!isEnabled()) {
            return false;
        }

        final String prefix;
        if (overridden) {
            prefix = strings[36] + Exceptions.getCompanyName() + strings[35];
        } else if (isPrimary) {
            prefix = strings[34];
        } else {
            prefix = strings[33];
        }

        final String fullMsg = prefix + msg;

        switch (level) {
            case VERBOSE:
                AppLog.verboseForcedLocal(tag, fullMsg);
                break;
            case DEBUG:
                AppLog.debugForcedLocal(tag, fullMsg);
                break;
            case INFO:
                AppLog.infoForcedLocal(tag, fullMsg);
                break;
            case WARNING:
                AppLog.warningForcedLocal(tag, fullMsg);
                break;
            case ERROR:
                AppLog.errorForcedLocal(tag, fullMsg);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Writes the id, encoded with the charset from the table, over the id file. An open or write
     * failure returns false, and so does a close failure after a successful write, because the
     * return in finally replaces the earlier one.
     */
    public synchronized boolean writeCache(String id) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cacheFile);
                final byte[] bytes = id.getBytes(strings[5]);
                out.write(bytes, 0, bytes.length);
                out.flush();
                return true;
            } catch (IOException e) {
                //Reported as a failed write below
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
            return false;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Disk writes are permitted only around the delete; its result is not checked.
     */
    public synchronized void clearCache() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True only when neither flag is set.
     */
    public synchronized boolean isUnavailable() {
        return !allowed && !enabled;
    }

    /**
     * Parses a stored JSON array string into a set. An absent value gives an empty set, and a
     * parse error is logged while keeping any entries added before it.
     */
    private synchronized Set<String> loadSet(String key) {
        final Set<String> set = new HashSet<String>();

        String enabledString = ComponentFactory.getInstance().getString(appContext, key, null);
        if (enabledString != null) {
            try {
                final JSONArray array = new JSONArray(enabledString);
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
            } catch (JSONException e) {
                AppLog.errorWithThrowable(TAG, strings[39], e);
            }
        }

        return set;
    }

    private synchronized void saveValue(String key, String value){
        ComponentFactory.getInstance().putString(appContext, key, value);
    }

    /**
     * Unlike loadSet, a bad element is skipped and the rest are still read; a missing or non-array
     * key gives an empty set.
     */
    private static Set<String> parseSet(JSONObject json, String key) {
        final Set<String> set = new HashSet<String>();

        final JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    set.add(array.getString(i));
                } catch (JSONException e) {
                    //Skip invalid value
                    AppLog.errorWithThrowable(TAG, strings[0], e);
                }
            }
        }

        return set;
    }

    /**
     * The old log is sent once because primaryData is cleared afterwards, but cachedId is not
     * cleared, so each call reports it again. Without an id, an allowed instance still sends a
     * crash report with no details.
     */
    public void flush(final TaskQueue tq) {
        if (primaryData != null) {
            final Map<String, String> map = new HashMap<String, String>();

            //Send old session log if we have it
            if (primaryData.getLog() != null && primaryData.getLog().length() > 0) {
                map.put(strings[38], primaryData.getLog());
            }

            tq.getTransport().report(ErrorCategory.SESSION_LOG, map);
            primaryData = null;
        }

        //Report the cached id if we have one
        if (cachedId != null && cachedId.length() != 0) {
            final Map<String, String> map = new HashMap<String, String>();
            map.put(strings[37], cachedId);
            tq.getTransport().report(ErrorCategory.CRASH, map);
        }

        //Otherwise report without details when allowed
        else if (allowed) {
            tq.getTransport().report(ErrorCategory.CRASH);
        }
    }

    /**
     * Passes each file in the FileUtils directory whose name starts with one of three prefixes to
     * readEntry; a null listing is skipped.
     */
    public static void cleanOldFiles(final Context context, final TaskQueue cache) {
        final File[] files = FileUtils.getDirectory(context).listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.getName().startsWith(strings[9])
                        || file.getName().startsWith(strings[10])
                        || file.getName().startsWith(strings[8])) {
                    FileUtils.readEntry(context, cache, file.getName());
                }
            }
        }
    }

    static {
        // Each entry is decoded into the same index of a 40-slot table, matching the highest index
        // used, 39.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] s = new String[40];
        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            int i = 0;
            //Each character is XORed with a key cycling through five values
            while (i < c.length) {
                int key;
                // The key depends on the character's position modulo 5, so position 7 uses 24.
                switch (i % 5) {
                    case 0: key = 109; break;
                    case 1: key = 68; break;
                    case 2: key = 24; break;
                    case 3: key = 89; break;
                    default: key = 63; break;
                }
                c[i] = (char) (c[i] ^ key);
                i++;
            }
            // Interning makes equal decoded strings share one instance.
            s[n] = new String(c).intern();
        }
        strings = s;
    }

}
