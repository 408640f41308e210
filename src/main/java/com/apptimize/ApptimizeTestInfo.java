/*
 * Holds one test's enrollment details: name, group, type, variant, ids, start and enrollment
 * dates, participation, priority, run count, user id and key. All are fixed at construction. Only
 * the test name, the enrolled variant name and the participation flag are exposed.
 */
package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final Long testGroupId;
    private final ApptimizeTestType testType;
    private final String enrolledVariantName;
    private final long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean participated;
    private final int priority;
    private final int enrolledVariantId;
    private final Integer numTimesRun;
    private final String customerUserId;
    private final String apiKey;

    /**
     * Package-private, so only code in com.apptimize creates it. Each argument is stored as given,
     * with no checks. The Date objects are not copied, so they stay shared with the caller.
     */
    ApptimizeTestInfo(String testName, Long testGroupId, ApptimizeTestType testType, String enrolledVariantName,
                      long testId, Date testStartedDate, Date testEnrolledDate, boolean participated,
                      int priority, int enrolledVariantId, Integer numTimesRun, String customerUserId, String apiKey) {
        this.testName = testName;
        this.testGroupId = testGroupId;
        this.testType = testType;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
        this.priority = priority;
        this.enrolledVariantId = enrolledVariantId;
        this.numTimesRun = numTimesRun;
        this.customerUserId = customerUserId;
        this.apiKey = apiKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
