/*
 * Handles one sync response. An optional custom handler may consume it; otherwise the JSON is
 * parsed into experiment metadata and recorded along with the URLs hash and one header from the
 * HTTP response. Recording is given an EnableFlagTask callback, which marks results applied, while
 * a consumed response marks them not applied. A static initializer XOR-decodes a three-entry table
 * holding that header's name and two error messages.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandlingTask extends BaseTask {

    final HttpURLConnection httpURLConnection;
    final JSONObject response;
    final String urlsHash;
    final SyncRunner syncRunner;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        // Three slots, written one per round of the outer loop; strings is assigned only after
        // slot 2.
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Rounds advance by state: -1 writes slot 0 and sets state 0, state 0 writes slot 1 and
        // sets state 1, and state 1 writes slot 2 and exits.
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // Only a one-char input transforms its char before the first completion check.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int mask;
                        // The mask depends on position modulo 5, and two of the five masks are
                        // equal, so positions 2 and 3 share one key value.
                        switch (pos % 5) {
                            case 0:
                                mask = 97;
                                break;
                            case 1:
                                mask = 62;
                                break;
                            case 2:
                                mask = 16;
                                break;
                            case 3:
                                mask = 16;
                                break;
                            default:
                                mask = 95;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                // Reaching the input length means every char has been XORed, and the buffer is
                // interned for the current slot.
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[index] = decoded;
                            strings = table;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                // Chars remain, so phase 0 transforms the char at pos.
                phase = 0;
            }
        }
    }

    ResponseHandlingTask(SyncRunner syncRunner, JSONObject response,
            HttpURLConnection httpURLConnection, String urlsHash) {
        this.syncRunner = syncRunner;
        this.response = response;
        this.httpURLConnection = httpURLConnection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            // Without a custom handler, every response goes straight to parsing.
            if (syncRunner.handler != null) {
                syncRunner.handler.handleResponse(response);
                // A response the handler has consumed is not parsed or recorded, and the applied
                // flag is set false.
                if (syncRunner.handler.isHandled()) {
                    SyncRunner.setApplied(false);
                    return;
                }
            }
            // Parsing uses the runner's SDK context and throws ConfigException or JSONException on
            // bad data; both are caught below.
            ExperimentMetadata config = ExperimentMetadata.parse(response, syncRunner.sdkContext);
            String headerValue = httpURLConnection.getHeaderField(strings[1]);
            // The applied flag becomes true only when the recorder runs the EnableFlagTask
            // callback, not when this call returns.
            syncRunner.responseProcessor.recordEventWithCallback(config, urlsHash, headerValue, new EnableFlagTask(this));
        } catch (JSONException e) {
            // Each failure type is logged with its own message and ends the task without
            // recording; other exceptions pass to the caller.
            AppLog.errorWithThrowable(SyncRunner.TAG, strings[2], e);
        } catch (ConfigException e) {
            AppLog.errorWithThrowable(SyncRunner.TAG, strings[0], e);
        }
    }
}
