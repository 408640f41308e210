/*
 * Moves the values of registered tasks between those tasks and a key-value store reached through
 * the AppContext, keyed by task name. Each registered entry pairs a codec with a task. load reads
 * every entry's stored text, then decodes it and hands it to the task. save turns each task's
 * value into text under a lock on the Cancelable, writes or removes each key, commits, then calls
 * upload. Entries must be registered before a load or save to take part, and saves can be deferred
 * through a DelayedTask built at construction. Each disk access temporarily allows StrictMode disk
 * writes on the calling thread and restores the old policy afterwards.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStateStore
{
    final private String tag = LocalStateStore.class.getSimpleName();

    /**
     * Shared codecs for JSON objects, JSON arrays and longs to pass to register; being public,
     * static and non-final, any code can replace them for every store.
     */
    public static ValueCodec<JSONObject> jsonStore = new JsonObjectCodec();
    public static ValueCodec<JSONArray> jsonArrayStore = new JsonArrayParser();
    public static ValueCodec<Long> longStore = new LongCodec();

    private final Cancelable preferenceSource;
    private final AppContext storageFactory;
    private final DelayedTask storage;
    private TaskQueue settings;

    /**
     * Walked in registration order; two entries with the same task name share one stored key, and
     * on save the later entry's value wins.
     */
    private List<PendingWrite<?>> pendingWrites = new ArrayList<>();

    // once set, load and save do nothing
    private boolean dirty = false;

    // messages are decoded once when the class is loaded
    private static final String[] messages;

    /**
     * Builds the warning texts once: entry 0 serves NumberFormatException and entry 1
     * JSONException while loading, and entry 2 JSONException while saving.
     */
    static
    {
        final String[] encoded = new String[]{"", "", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, then interns the result.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public LocalStateStore(final Cancelable preferenceSource, final AppContext storageFactory, TaskQueue sdkContext)
    {
        this.preferenceSource = preferenceSource;
        this.storageFactory = storageFactory;
        this.settings = sdkContext;
        // The deferred task is created once here; scheduleSave only schedules it with a delay.
        this.storage = sdkContext.getScheduler().create(new LocalStateStoreTask(this));
    }

    /**
     * Adds without any duplicate check; the entry takes part from the next load or save on.
     */
    public <T> void register(final ValueCodec<T> store, final DataTask<T> task)
    {
        // Register and get ready to load when triggered
        final PendingWrite<T> pendingWrite = new PendingWrite<>();
        pendingWrite.store = store;
        pendingWrite.task = task;

        pendingWrites.add(pendingWrite);
    }

    public void load()
    {
        final int loopFlag = RunState.loopFlag;

        if (dirty) return;

        final Map<String, String> valueMap = new HashMap<>();

        // allowThreadDiskWrites also permits disk reads and returns the previous policy, which the
        // outer finally restores even if opening or reading throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            final StoreReader sqliteDatabase = storageFactory.getStore().openReader();

            try
            {
                // Every name is read while the reader is open, and decoding waits until it is
                // closed, so setResult on each task runs with the store released and the old
                // thread policy back.
                for (final PendingWrite<?> pendingWrite : pendingWrites)
                {
                    final String result = sqliteDatabase.read(pendingWrite.task.getName());
                    valueMap.put(pendingWrite.task.getName(), result);
                    if (loopFlag != 0)
                    {
                        break;
                    }
                }
                sqliteDatabase.commit();
            }
            finally
            {
                sqliteDatabase.close();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        for (final PendingWrite<?> pendingWrite : pendingWrites)
        {
            applyValue(valueMap.get(pendingWrite.task.getName()), pendingWrite);
            if (loopFlag != 0)
            {
                break;
            }
        }
    }

    /**
     * A null text skips the codec and sets a null result; a JSONException or NumberFormatException
     * is logged with the task name and setResult is skipped, so the task keeps its earlier value.
     */
    private <T> void applyValue(final String result, final PendingWrite<T> pendingWrite)
    {
        T value = null;
        try
        {
            if (result != null)
            {
                value = pendingWrite.store.decode(result);
            }
            pendingWrite.task.setResult(value);
        }
        catch (final JSONException e)
        {
            AppLog.warningWithThrowable(tag, messages[1] + pendingWrite.task.getName(), e);
        }
        catch (final NumberFormatException e)
        {
            AppLog.warningWithThrowable(tag, messages[0] + pendingWrite.task.getName(), e);
        }
    }

    final void save()
    {
        final int loopFlag = RunState.loopFlag;
        // Skipped entirely once marked dirty or while the executor config is disabled.
        if (!dirty && settings.getExecutorConfig().isEnabled())
        {
            final Map<String, String> jsonValues = new HashMap<>();

            // Task values are gathered while holding the Cancelable's lock, which is released
            // before any disk access below.
            synchronized (preferenceSource)
            {

                for (final PendingWrite<?> pendingWrite : pendingWrites)
                {
                    // Optional tasks map to null, which the write loop turns into removing their
                    // key, so they are never kept in the store.
                    if (pendingWrite.task.isOptional())
                    {
                        jsonValues.put(pendingWrite.task.getName(), null);
                    }
                    else
                    {
                        try
                        {
                            // If getResult throws JSONException, the entry is logged, reported as
                            // a store error and left out of the map, so its stored key is neither
                            // rewritten nor removed.
                            final Object value = pendingWrite.task.getResult();
                            if (value == null) {
                                jsonValues.put(pendingWrite.task.getName(), null);
                            }
                            else {
                                jsonValues.put(pendingWrite.task.getName(), value.toString());
                            }
                        }
                        catch (JSONException e)
                        {
                            AppLog.warningWithThrowable(tag, messages[2] + pendingWrite.task.getName(),
                                e);
                            settings.getTransport().report(ErrorCategory.STATE_STORE, new StoreErrorReport(this, pendingWrite, e));
                        }
                    }
                    if (loopFlag != 0)
                    {
                        break;
                    }
                }
            }

            final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try
            {
                final ResultCallback sqliteDatabase = storageFactory.getStore().openWriter();

                try
                {
                    for (final Map.Entry<String, String> entry : jsonValues.entrySet())
                    {
                        // Null means delete: a task whose result prints as 42 stores the text 42
                        // under its name, while a null result removes the name.
                        if (entry.getValue() != null)
                        {
                            sqliteDatabase.setProperty(entry.getKey(), entry.getValue());
                        }
                        else
                        {
                            sqliteDatabase.removeProperty(entry.getKey());
                        }
                        if (loopFlag != 0)
                        {
                            break;
                        }
                    }
                    // upload runs only after commit returns; if commit throws, upload is skipped
                    // but close still runs.
                    sqliteDatabase.commit();

                    this.preferenceSource.upload();
                }
                finally
                {
                    sqliteDatabase.close();
                }

            }
            finally
            {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    /**
     * Deletes one key directly, ignoring the registered entries and the dirty flag, but only while
     * the executor config is enabled.
     */
    public void removeKey(final String key)
    {
        if (settings.getExecutorConfig().isEnabled())
        {
            final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try
            {
                final ResultCallback sqliteDatabase = this.storageFactory.getStore().openWriter();
                try
                {
                    sqliteDatabase.removeProperty(key);
                    sqliteDatabase.commit();
                }
                finally
                {
                    sqliteDatabase.close();
                }
            }
            finally
            {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    public void scheduleSave(final long delay)
    {
        if (settings.getExecutorConfig().isEnabled())
        {
            this.storage.schedule(delay);
        }
    }

    /**
     * Goes through scheduleSave, so it also does nothing while the executor config is disabled.
     */
    public void saveSoon()
    {
        this.scheduleSave(2000);
    }

    /**
     * Nothing in this class clears the flag again.
     */
    public void markDirty()
    {
        this.dirty = true;
    }

}
