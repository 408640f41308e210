/*
 * Orders threads by the key ThreadUtils.getThreadKey gives each one, using ordinary string
 * comparison.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread first, Thread second) {
        String firstKey = ThreadUtils.getThreadKey(first);
        String secondKey = ThreadUtils.getThreadKey(second);

        return firstKey.compareTo(secondKey);
    }
}
