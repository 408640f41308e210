package com.apptimize;

// One line of the method trace: its start and end.
class TraceLine {
    final NativeMethodBridge owner;
    final long start;
    final long end;

    TraceLine(NativeMethodBridge owner, long start, long end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
}
