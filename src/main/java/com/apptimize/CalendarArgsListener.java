package com.apptimize;

import java.lang.reflect.Method;

// Counts the calls, with arguments, of the calendar method that SdkController patches.
class CalendarArgsListener extends MethodListener {
    int calls;

    @Override
    void onCall(Method target, Object thisVal, Object[] args, Object behavior) {
        calls += args.length;
    }
}
