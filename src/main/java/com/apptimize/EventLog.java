/*
 * Writes diagnostic entries as JSON objects to a file opened in append mode in the app's files
 * directory, and only when DebugFlags.loggingEnabled and the runtime enabled flag are both set.
 * init stores the task queue and context, enable switches writing on, and every log method builds
 * a JSONObject and passes it to writeLine. writeLine opens the writer on first use, reads the
 * session id and logs a stack trace. disable logs one last stack trace, then closes and drops the
 * writer. All state is static and shared by every caller.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {
    private static final String tag = EventLog.class.getSimpleName();

  /**
   * Read only when the file is opened, to get the session id that prefixes each line.
   */
  private static TaskQueue appState = null;
  /**
   * Stays null unless init ran with logging compiled in, and writeLine writes nothing while it is
   * null.
   */
  private static Context appContext = null;
  private static boolean enabled = false;
  private static OutputStreamWriter writer = null;
  /**
   * Counts written lines across every entry and every reopen of the file, since no shown code
   * resets it.
   */
  private static int lineCount = 0;
  /**
   * Refreshed from the executor config each time the writer is opened.
   */
  private static int sessionId = 0;
  private static final String[] strings;

  // Decodes the message table
  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < chars.length; i++) {
        char key;
        switch (i % 5) {
          case 0:
            key = (char) 70;
            break;
          case 1:
            key = (char) 83;
            break;
          case 2:
            key = (char) 105;
            break;
          case 3:
            key = (char) 40;
            break;
          default:
            key = (char) 104;
        }
        builder.append((char) (chars[i] ^ key));
      }
      decoded[n] = builder.toString().intern();
    }
    strings = decoded;
  }

  /**
   * Stores nothing when logging is compiled out, which leaves appContext null and makes every
   * later write a no-op.
   */
  static public void init(TaskQueue taskQueue, Context context) {
   if (DebugFlags.loggingEnabled) {
    appState = taskQueue;
    appContext = context;
   }
  }

  static public void enable() {
      enabled = true;
  }

  static public void disable() {
      // The stack trace is logged before enabled is cleared, because logStack returns early once
      // the flag is false.
      logStack(strings[0]);
      enabled = false;
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
        } finally {
          // Clearing the writer in finally means a later enable and write reopens the file and
          // reads the session id again, even if close failed.
          writer = null;
        }
      }
  }

  static public void logValue(String desc, Object value) {
     if (DebugFlags.loggingEnabled) {
        if (enabled == false) {
          return;
        }
       // A null value is replaced by a fixed table message, and values that contain either of two
       // table markers are dropped without a line being written.
       String vString = value == null ? strings[21] : value.toString();
       if (vString.contains(strings[20]) || vString.contains(strings[22])) {
         return;
       }
       try {writeLine(
              "",
              new JSONObject()
                      .put(desc, vString));
       } catch (JSONException e) {
         // If building the object fails, an empty object is still written, so the call leaves a
         // line in the file.
         writeLine(
                 "",
                 new JSONObject());
       }
     }
  }

    static public void logField(String className, Object sdkContext) {
      if (DebugFlags.loggingEnabled) {
        if (enabled == false) {
          return;
        }
        String sContext = sdkContext == null ? strings[5] : sdkContext.toString();
        if (sContext.contains(strings[4])) {
          return;
      }
        // Records the current thread's full stack trace as one string next to the context value.
        try { writeLine("", new JSONObject().put(className, sContext).put(strings[6], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
          writeLine(
                  "",
                  new JSONObject());
        }
      }
    }

  static public void logStack(String message) {
    if (DebugFlags.loggingEnabled) {
      if (enabled == false) {
        return;
      }
        // Pairs the message with the current stack trace, so each entry shows where it was logged
        // from.
        try { writeLine("", new JSONObject().put(strings[18], message).put(strings[19], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
          writeLine(
                  "",
                  new JSONObject());
        }
      }
    }

  static public void logEntries(String caller, List<ExperimentInfo> context) {
        if (DebugFlags.loggingEnabled) {
          if (enabled == false) {
            return;
          }
          try {
                  JSONArray entries = new JSONArray();
                  // Each ExperimentInfo contributes its own toJson form to the array, in list
                  // order.
                  for (ExperimentInfo ctx : context) {
                      entries.put(ctx.toJson());
                  }
                  writeLine("",
                          new JSONObject()
                                  .put(strings[1], caller)
                                  .put(strings[3], Arrays.toString(Thread.currentThread().getStackTrace()))
                                  .put(strings[2], entries)
                  );
              } catch (JSONException e) {
              writeLine(
                        "",
                        new JSONObject()

                );
          }
        }
    }

  /**
   * Synchronized, so the lazy open, the line counter and the writes stay consistent when several
   * threads log at once.
   */
  static public synchronized void writeLine(String prefix, JSONObject content) {
    if (DebugFlags.loggingEnabled) {
        if (enabled == false) {
          return;
        }
        if (appContext == null) {
          return;
        }
      if (writer == null) {
        try {
          AppLog.infoLocal(tag, strings[16] + appContext.getFilesDir().getAbsolutePath());
          File f = new File(appContext.getFilesDir().getAbsolutePath(), strings[12]);
          writer = new OutputStreamWriter(new FileOutputStream(f, true), strings[15]);
          System.out.println(strings[8] + writer + strings[7] + f);
          sessionId = appState.getExecutorConfig().getSessionId();
          // This nested call re-enters writeLine while the lock is held, finds the writer set and
          // writes the session-start entry before the entry that caused the file to open.
          EventLog.logStack(strings[11] + sessionId);
        } catch (Exception e) {
          AppLog.infoLocalWithThrowable(tag, strings[9], e);
        }
      }

      if (writer != null) {
        try {
          // The object is pretty-printed with an indent of 4 and split on a table separator, so
          // one entry becomes several numbered output lines.
          String[] lines = content.toString(4).split(strings[13]);
          for (int i = 0; i < lines.length; i++) {
            // For example, prefix "", sessionId 3 and lineCount 40 yield "340", then the table
            // separator, then the line text.
            String globalLine = ("" + prefix + sessionId+ "" + lineCount + strings[14] + lines[i]);
            ++lineCount;
            if (writer != null) {
              try {
                // A failed write skips only that line, and the counter has already advanced.
                writer.write(globalLine + "\n");
              } catch (Exception e) {
              }
            }
          }
          try {
            writer.flush();
          } catch (Exception e) {
          }
        } catch (org.json.JSONException e) {
          AppLog.infoLocalWithThrowable(tag, strings[17] + prefix + strings[10] + content, e);
        }
      }
    }
 }


}
