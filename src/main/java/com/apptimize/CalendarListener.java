package com.apptimize;

import java.lang.reflect.Method;

// Counts the calls of the calendar method that SdkController patches.
class CalendarListener extends MethodListener {
    int calls;

    @Override
    void onCall(Method target, Object thisVal, Object[] args, Object behavior) {
        calls++;
    }
}
