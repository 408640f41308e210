/*
 * Wraps a LogSink so that every message carries a fixed tag, computed once at class load, and the
 * current log info from SessionData.
 */
package com.apptimize;

public class Logger {

    static final String className = Logger.class.getSimpleName();

    private SessionData config;
    private LogSink sink;
    private static final String logTag;

    // Decodes the log tag
    static {
        // Derives the tag by XOR-ing each character with one of five keys chosen by its index mod
        // 5, then interns it.
        StringBuilder builder = new StringBuilder();

        char[] chars = "".toCharArray();
	int charsLength = chars.length;
	int index = 0;
	while (index != charsLength){
	    char ch = chars[index];
	    char mobile;
	    switch (index%5) {
	        case 1:
                    mobile = (char) 17;
                    break;
	        case 3:
                    mobile = (char) 78;
                    break;
                case 2:
                    mobile = (char) 15;
                    break;
	        case 4:
	            mobile = (char) 79;
	            break;
                default:
                    mobile = (char) 8;
	      }
	      builder.append((char) (ch ^ mobile));
	      index++;
          }

        logTag = builder.toString().intern();
    }

    Logger(SessionData config, LogSink sink) {
        this.config = config;
        this.sink = sink;
    }

    public void log(String format, Object... params) {
        // The format and params go to the sink unchanged, and the log info is read again on every
        // call.
        sink.write(logTag, config.getLogInfo(), format, params);
    }

}
