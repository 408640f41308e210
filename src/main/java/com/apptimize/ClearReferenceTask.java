/*
 * Sets the method filter's reference to null when run, so later reads of it see null.
 */
package com.apptimize;

class ClearReferenceTask extends BaseTask {
    final MethodFilter methodFilter;

    ClearReferenceTask(MethodFilter methodFilter) {
        this.methodFilter = methodFilter;
    }

    @Override
    public void run() {
        this.methodFilter.reference.set(null);
    }
}
