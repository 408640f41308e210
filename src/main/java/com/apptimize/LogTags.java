package com.apptimize;

// Log tags shared by several classes.
final class LogTags {
    static final String FETCH = FetchUrlTask.class.getSimpleName();
    static final String TARGETING = TargetingCondition.class.getSimpleName();
    static final String reflection = ReflectiveAccessor.class.getSimpleName();
}
