package com.apptimize;

class TimingRecord
{

    int hits;
    String label;
    int misses;
    final com.apptimize.DebugLog owner;
    Slot slots[];
    long timestamp;

    TimingRecord(com.apptimize.DebugLog debuglog, long l, String s)
    {
        owner = debuglog;
        hits = 0;
        misses = 0;
        slots = new Slot[DebugLog.slotCount];
        timestamp = l;
        label = s;
    }

    @Override
    public String toString()
    {
        return (new StringBuilder()).append(timestamp).append(" ").append(hits).append(" ").append(misses).toString();
    }
}
