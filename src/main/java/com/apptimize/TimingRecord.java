/*
 * Per-label entry holding a timestamp, hit and miss counts that start at zero, and a slot array
 * sized by the debug log's slot count.
 */
package com.apptimize;

class TimingRecord
{

    int hits;
    String label;
    int misses;
    final com.apptimize.DebugLog owner;
    Slot slots[];
    long timestamp;

    TimingRecord(DebugLog owner, long timestamp, String label)
    {
        this.owner = owner;
        hits = 0;
        misses = 0;
        slots = new Slot[DebugLog.slotCount];
        this.timestamp = timestamp;
        this.label = label;
    }

    @Override
    public String toString()
    {
        // The label and slots are left out, so a record at time 1000 with 3 hits and 1 miss prints
        // "1000 3 1".
        return new StringBuilder().append(timestamp).append(" ").append(hits).append(" ").append(misses).toString();
    }
}
