package com.apptimize;

// Why a device was flagged, as reported.
class FlagReason {
    final String flag;

    FlagReason(String flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return flag;
    }
}
