package com.apptimize;

public class ApptimizeOptions {

    // Ordered from the most to the least detailed: AppLog compares ordinals.
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        public String getTag() {
            return name();
        }
    }

    private final String deviceName;

    public ApptimizeOptions(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
