package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, per test, when the user was first enrolled, which variant they last ran, and whether they took part
 * in the test while enrolled in it.
 */
class EnrollmentCache {
    private final Map<Long, Long> enrollmentDates = new HashMap<Long, Long>();
    private final Map<Long, Integer> variants = new HashMap<Long, Integer>();
    private final Set<Long> participated = new HashSet<Long>();

    // Keeps the participation of the tests the user is still enrolled in.
    synchronized void update(ExperimentConfig config) {
        if (config == null) {
            return;
        }
        participated.retainAll(config.getKeys());
        variants.keySet().retainAll(config.getKeys());
    }

    // Records that the user ran the variant; true the first time they run this variant of the test.
    synchronized boolean markEnrolled(long testId, int variantId) {
        if (!enrollmentDates.containsKey(testId)) {
            enrollmentDates.put(testId, System.currentTimeMillis());
        }
        participated.add(testId);
        Integer previous = variants.put(testId, variantId);
        return previous == null || previous != variantId;
    }

    synchronized Map<Long, Long> getEnrollmentDates() {
        return new HashMap<Long, Long>(enrollmentDates);
    }

    synchronized boolean lookup(long testId) {
        return participated.contains(testId);
    }
}
