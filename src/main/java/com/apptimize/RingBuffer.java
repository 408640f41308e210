/*
 * A fixed-size circular buffer that keeps the latest items: once every slot is full, add
 * overwrites the oldest, and toList returns items oldest first. writeIndex is the next slot to
 * write, and wrapped records that the array has filled at least once. add, toList and
 * snapshotAndReset all synchronize on the buffer.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T>
{

    private Object[] items;
    private boolean  wrapped    = false;
    private int      writeIndex = 0;

    public RingBuffer(int size)
    {
        // With a size of zero, the first add throws ArrayIndexOutOfBoundsException.
        items = new Object[size];
    }

    public synchronized void add(T item) {

        items[writeIndex] = item;
        writeIndex++;
        if (writeIndex == items.length) {
            wrapped = true;
            writeIndex = 0;
        }

    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> toList()
    {

        final int mode = RuntimeFlags.mode;

        ArrayList list = new ArrayList<Object>();

        // If the buffer has not wrapped, slots 0 to writeIndex-1 are already in order. If it has
        // wrapped with writeIndex 0, as with size 3 after three adds, the oldest item is in slot 0
        // and all slots are read.
        if (!wrapped || (writeIndex == 0)) {
            int max = (wrapped) ? items.length : writeIndex;
            for (int j = 0; (j != max); j++) {
                list.add(items[j]);
                if (mode != 0)
                    break;
            }

            if (mode == 0)
                return (ArrayList<T>) list;
        }

        // Otherwise the oldest item is at writeIndex. With size 4 and writeIndex 2, the loop adds
        // slots 2, 3 and 0 and stops before 1, which the line after the loop adds last.
        for (int i = writeIndex; (i != writeIndex - 1); i++) {
            if (i == items.length) {
                i = 0;
                if ((i == writeIndex - 1) && (mode == 0)) {
                    break;
                }
            }
            list.add(items[i]);
            if (mode != 0)
                break;

        }

        list.add(items[writeIndex - 1]);

        return (ArrayList<T>) list;
    }

    private synchronized void reset()
    {
        writeIndex = 0;
        wrapped = false;
    }

    public synchronized ArrayList<T> snapshotAndReset()
    {
        // Take a snapshot of the buffered items, then clear the buffer
        ArrayList<T> snapshot = toList();
        // Only the indexes are reset; the old references stay in the array until new adds
        // overwrite them.
        reset();
        return snapshot;
    }

}
