package com.apptimize;

import java.util.Comparator;

final class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread o1, Thread o2) {
        String key1 = ThreadUtils.getThreadKey(o1);
        String key2 = ThreadUtils.getThreadKey(o2);

        int compareKeys = key1.compareTo(key2);

        return compareKeys;
    }
}
