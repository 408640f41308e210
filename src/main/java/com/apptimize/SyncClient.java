/*
 * Wraps a WebSocketClient transport and routes the traffic that passes through it. Outgoing
 * commands are either wrapped in an envelope and sent at once, or held in a ring buffer of size 10
 * until a pause message from the server arrives. After that message the held commands are drained
 * and later commands go out directly. Incoming JSON messages pass through handleMessage, which
 * picks a branch by their type field and calls the session store, the config manager, logging or
 * the optional SocketListener handler. Whether the transport connects depends on the stopped,
 * offline and ready flags, which the synchronized setters change before they disconnect or try to
 * connect.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends commands over the transport, queueing them until sending is allowed,
 * and dispatches the messages that come back.
 */
public class SyncClient
{
    /**
     * When true, dispatch branches keep testing later types instead of returning, loops stop after
     * their first element, and the constructor toggles GlobalFlag.enabled.
     */
    public static boolean unitTest = false;
    final WebSocketClient transport;
    TaskQueue sdkContext;

    static final String TAG = SyncClient.class.getSimpleName();

    /**
     * Lookup table of message keys, type names and log texts, filled once at class load; code
     * refers to its entries only by index.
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
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    // XORs each character with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends only on the character's position: index 7 gives 7 % 5 = 2, so that
            // character is XORed with 104.
            switch (index % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one instance, so each table entry is a canonical
        // string.
        return new String(chars).intern();
    }

    final String apiKey;

    final String userId;
    final String sessionId;

    private final ExperimentStore session;

    private final ConfigManager config;
    /**
     * Holds commands passed to sendOrQueue before paused is set; sendPending drains it when the
     * pause message arrives.
     */
    private final RingBuffer<JSONObject> pendingEvents = new RingBuffer<>(10);

    SocketListener handler;

    private boolean paused = false;
    /**
     * Starts true, so connect and tryConnect return early until setReady(false) is called.
     */
    private boolean ready = true;
    private boolean offline;
    /**
     * Set only by stop and never cleared, so once it is set every later connect attempt returns at
     * its first check.
     */
    private boolean stopped = false;

    /**
     * Makes a client, but does NOT attempt to connect.
     */
    public SyncClient(String apiKey, String userId, String sessionId, String gatewayUrl, WebSocketFactory settings,
                      ExperimentStore session, ConfigManager config,
                      TaskQueue sdkContext, boolean offline)
    {
        final boolean testMode = unitTest;

        this.apiKey = apiKey;
        this.userId = userId;
        this.sessionId = sessionId;

        // The transport reports back through a TransportListener bound to this client.
        transport = new WebSocketClient(gatewayUrl, settings, new TransportListener(this, null), sdkContext);

        this.session = session;
        this.config = config;
        this.sdkContext = sdkContext;
        this.offline = offline;

        // Registers a SessionListener bound to this client with the session store.
        session.addTestListener(new SessionListener(this, null));
        if (testMode) {
            GlobalFlag.enabled = !GlobalFlag.enabled;
        }

    }

    /**
     * Opens the connection unless stopped, offline or held back.
     */
    public synchronized void connect()
    {
        // The checks run in order stopped, offline, ready; if any one of them is set, the
        // transport is left untouched.
        if (stopped)
        {
            return;
        }

        if (offline) {
            return;
        }

        if (ready)
        {
            return;
        }

        transport.connect();
    }

    /**
     * Synchronized because handleMessage writes the flag while sendOrQueue reads it from the
     * callers' threads.
     */
    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Attaches a SourceListener bound to this client to the given source.
     */
    public void register(ListenerSource listener) {
        listener.addListener(new SourceListener(this, null));
    }

    /**
     * The handler may stay null; handleMessage checks it before each handler callback it makes.
     */
    public void setHandler(SocketListener handler) {
        this.handler = handler;
    }

    /**
     * Outside unit tests, setting ready to true only disconnects the transport, while setting it
     * to false calls tryConnect, which proceeds only if the client is neither stopped nor offline.
     */
    synchronized void setReady(boolean ready)
    {
        this.ready = ready;

        if (ready) {
            flushQueue();

            if (!unitTest) {
                return;
            }
        }

        tryConnect();
    }

    public synchronized void setOffline(boolean offline) {
        // An unchanged value returns at once, so repeated calls neither disconnect nor reconnect.
        if (this.offline == offline)
        {
            return;
        }
        this.offline = offline;
        // Going offline disconnects the transport; coming back online calls tryConnect, which
        // still honours stopped and ready.
        if (offline) {
            flushQueue();

            if (!unitTest) {
                return;
            }
        }

        tryConnect();
    }

    /**
     * Stops the client; it will not connect again.
     */
    public synchronized void stop()
    {
        // Setting the flag before disconnecting means a connect or tryConnect that runs after this
        // call returns at its first check.
        this.stopped = true;
        flushQueue();
    }

    private void flushQueue()
    {
        // Only disconnects the transport; pendingEvents is left as it is.
        transport.disconnect();
    }

    /**
     * Opens the connection unless stopped, offline or held back.
     */
    private synchronized void tryConnect()
    {
        // Same checks as connect; the lock is reentrant, so calls from the synchronized setters do
        // not block.
        if (stopped)
        {
            return;
        }

        if (offline) {
            return;
        }

        if (ready)
        {
            return;
        }

        transport.connect();
    }

    /**
     * Dispatches an incoming message by the kind it names.
     */
    public void handleMessage(final JSONObject json, TaskQueue context)  {
        final boolean testMode = unitTest;

        // optString does not throw on a missing key. Outside unit tests the first branch whose
        // table entry matches returns, so at most one branch runs.
        String type = json.optString(strings[42]);
        if (type == null)
        {
            AppLog.error(TAG, strings[51]);
            transport.reset();
            if (!testMode) {
                return;
            }
        }

        if (type.equals(strings[37])) {
            // The session is flushed even when no handler is set to be told of the reset.
            session.flush();

            if (handler == null) {
                return;
            }
            handler.onReset();
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[31])) {
            logMessage(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[22])) {
            notSupported(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[30])) {
            flushSession();
            if (!testMode) {
                return;
            }
        }
        // This type is dropped silently and returns even under unit tests.
        if (type.equals(strings[52])) {
            return;
        }
        if (type.equals(strings[39])) {
            config.refresh();
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[41])) {
            // Each handler-backed type logs a local warning and drops the message when no handler
            // is set.
            if (handler == null) {
                AppLog.warningLocal(TAG, strings[26]);
                if (!testMode) {
                    return;
                }
            }
            handler.onEventReceived(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[54])) {
            if (handler == null) {
                AppLog.warningLocal(TAG, strings[25]);
                if (!testMode) {
                    return;
                }
            }
            handler.onSessionStart(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[29])) {
            if (handler == null) {
                AppLog.warningLocal(TAG, strings[34]);
                if (!testMode) {
                    return;
                }
            }
            handler.onEventFlush(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[53])) {
            if (handler == null) {
                AppLog.warningLocal(TAG, strings[43]);
                if (!testMode) {
                    return;
                }
            }
            handler.onSessionEnd(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[35])) {
            if (handler == null) {
                AppLog.warningLocal(TAG, strings[33]);
                if (!testMode) {
                    return;
                }
            }
            handler.onConfigUpdate(json);
            handler.onReset();
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[36])) {
            // Once paused is set, sendOrQueue sends directly; pending error reports are flushed
            // and the buffered commands are drained in that order.
            setPaused(true);
            ErrorReporter.flushPending();
            sendPending();
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[28])) {
            if (handler == null) {
                AppLog.warningLocal(TAG, strings[32]);
                if (!testMode) {
                    return;
                }
            }
            handler.onMetricUpdate(json);
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[50])) {
            try {
                // The metadata is parsed from a nested object using the caller's task context and
                // then submitted to the session. Its metrics are reported back with an EvalContext
                // built from the session's current settings, attributes, flags, buffered events,
                // categories and snapshot details.
                ExperimentMetadata metadata = ExperimentMetadata.parse(json.getJSONObject(strings[24]), context);
                session.submitEvent(metadata);
                List<Metric> metrics = metadata.collectMetrics();
                EvalContext evalContext = new EvalContext(
                        session.getSettings(  ),
                        session.getAttributeMap( ),
                        session.getCustomAttributes( ),
                        session.getFeatureFlags( ),
                        session.getBufferedEvents( ),
                        session.getCategories( ),
                        session.buildSnapshot( ).getDetails( ), -1);

                sendSnapshots( metrics, evalContext );
                return;
            } catch (ConfigException e) {
                AppLog.warningLocalWithThrowable( TAG, strings[55], e );
                return;
            } catch (JSONException e) {
                AppLog.warningLocalWithThrowable(TAG, strings[44], e);
                if (!testMode) {
                    return;
                }
            }
        }
        if (type.equals(strings[45])) {
            sendKeys();
            if (!testMode) {
                return;
            }
        }
        if (type.equals(strings[46])) {
            // A code field equal to 8 stops the client for good and logs a forced error, adding
            // the transport URL when it differs from a fixed entry. Other codes log a warning and
            // reset the transport.
            if (json.optInt(strings[23]) == 8) {
                stop();

                String cloud = "";
                if (!strings[38].equals(transport.getUrl())) {
                    cloud = strings[47] + transport.getUrl();
                }
                AppLog.errorForcedLocal(TAG, strings[48] + cloud + strings[27]);
                if (!testMode) {
                    return;
                }
            }
            AppLog.warningForcedLocal(TAG, strings[49] + json);
            transport.reset();
            if (!testMode) {
                return;
            }
        }
        // Reached by types that no branch matched, and by a null type outside unit tests after its
        // reset and return do not apply.
        AppLog.warningForcedLocal(TAG, strings[40] + json);
        transport.reset();
    }

    public boolean isConnected() {
        return this.transport.isConnected();
    }

    /**
     * Wraps a command and sends it over the transport.
     */
    public void sendCommand(JSONObject command)
    {
        // The command is nested under one key of an outer envelope that also carries a fixed type
        // entry. A JSON failure is logged and the command is dropped.
        JSONObject outgoing = new JSONObject();
        try {
            outgoing.put(strings[16],
                    strings[15]);
            outgoing.put(strings[17], command);
            transport.send(outgoing);
        } catch (JSONException e) {
            AppLog.errorWithThrowable(TAG, strings[14], e);
        }
    }

    /**
     * Sends the command right away once paused is set, otherwise keeps it for later.
     */
    public void sendOrQueue(JSONObject command)
    {
        // Commands go straight to sendCommand only after the pause message has set paused; before
        // that they wait in pendingEvents.
        if (isPaused())
        {
            sendCommand(command);
        }
        else
        {
            pendingEvents.add(command);
        }
    }

    private void sendPending()
    {
        final boolean testMode = unitTest;

        // Sends each command from the buffer's snapshot through sendCommand; under unit tests only
        // the first one is sent.
        for (JSONObject command : pendingEvents.snapshotAndReset())
        {
            sendCommand(command);

            if (testMode) {
                break;
            }
        }
    }

    public void logMessage(JSONObject json) {
        try {
            // getString throws when the key is absent, which lands in the catch and is logged as
            // an error instead of reaching handleMessage.
            String message = json.getString(strings[67]);
            AppLog.infoForcedLocal(TAG, strings[66] + message);
        } catch (JSONException e) {
            AppLog.errorWithThrowable(TAG, strings[68], e);
        }
    }

    private void notSupported(JSONObject json) {
        // The exception propagates out of handleMessage to whoever delivered the message; the json
        // argument is not read.
        throw new UnsupportedOperationException(strings[0]);
    }

    private void flushSession() {
        session.flush();
    }

    /**
     * Sent at once through sendCommand, so, unlike sendTag and sendTimestamp, it does not wait for
     * paused; the props map is wrapped as a nested JSONObject.
     */
    public void sendCustomEvent(final String name, final EventType event, final Map<String, Object> props) {
        try {
            JSONObject params = new JSONObject();
            params.put(strings[58], strings[59]);
            params.put(strings[56], name);
            params.put(strings[60], event.getKey());
            params.put(strings[57], new JSONObject(props));
            sendCommand(params);
        } catch (JSONException e) {
            AppLog.error(TAG, strings[61]);
        }
    }

    public void sendTag(String tag) {
        try {
            JSONObject tagMessage = new JSONObject();
            tagMessage.put(strings[20],
                    strings[18]);
            tagMessage.put(strings[21], tag);

            // Goes through sendOrQueue, so the tag waits in the buffer until paused is set.
            sendOrQueue(tagMessage);
        } catch (JSONException e) {
            AppLog.error(TAG, strings[19]);
        }
    }

    public void sendTimestamp(long testId) {
        try {
            JSONObject timestampObj = new JSONObject();
            timestampObj.put(strings[2],
                    strings[3]);
            // The test id is stored as a long value under its key.
            timestampObj.put(strings[5], testId);
            sendOrQueue(timestampObj);

            // The stack is logged after the command is queued or sent; a JSON failure before this
            // point skips it.
            EventLog.logStack(strings[1]);
        } catch (JSONException e) {
            AppLog.error(TAG, strings[4]);
        }
    }

    public void sendSnapshots(List<Metric> metrics, EvalContext evalContext) {
        final boolean testMode = unitTest;

        try {
            JSONObject outer = new JSONObject();
            outer.put(strings[7],
                    strings[9]);

            JSONArray snaps = new JSONArray();

            // metrics without a count are skipped
            for (Metric metric : metrics) {
                // The creation time serves as the count; under unit tests the null check is
                // bypassed and only the first metric is looked at.
                Long count = metric.getCreatedAt();
                if (count != null || testMode) {
                    // Each snapshot receives this client along with its count, metric and
                    // evaluation context.
                    snaps.put(new MetricSnapshot(this, count, metric, evalContext));
                }
                if (testMode) {
                    break;
                }
            }
            outer.put(strings[6], snaps);
            sendCommand(outer);
        } catch (JSONException e) {
            AppLog.error(TAG, strings[8]);
        }
    }

    /**
     * Sends on the transport directly, without the envelope that sendCommand adds and without
     * waiting for paused.
     */
    public void sendKeys()
    {
        final boolean testMode = unitTest;

        try
        {
            JSONObject msg = new JSONObject();
            msg.put(
                    strings[12], strings[13]);

            JSONArray keys = new JSONArray();
            // Only the names of the session's variables for a default query are sent, not their
            // values.
            for (String key : session.getVariables(VariableQuery.create()).keySet())
            {
                keys.put(key);
                if (testMode) {
                    break;
                }
            }
            msg.put(strings[10], keys);

            transport.send(msg);
        } catch (JSONException e) {
            AppLog.error(TAG, strings[11]);
        }
    }

    /**
     * Collects every registered variable from each list in the registry, with its type and current
     * value, and sends them directly on the transport.
     */
    public void sendVariables() {
        final boolean testMode = unitTest;

        try {
            JSONObject variablesMessage = new JSONObject();
            variablesMessage.put(strings[62],
                    strings[63]);
            JSONArray variables = new JSONArray();

            Iterator iterator = VariableRegistry.getRegistry().values().iterator();
            while (iterator.hasNext()) {
                // Each registry value is cast to a list of variables; under unit tests both loops
                // stop after the first element.
                for (ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String type = VariableAccessor.getType(variable);
                    Object currentValue = VariableAccessor.getValue(variable);
                    variables.put(new VariableInfo(this, variable, type, currentValue));
                    if (testMode) {
                        break;
                    }
                }
                if (testMode) {
                    break;
                }
            }

            variablesMessage.put(strings[65], variables);

            transport.send(variablesMessage);
        } catch (JSONException e) {
            AppLog.error(TAG, strings[64]);
        }
    }
}
