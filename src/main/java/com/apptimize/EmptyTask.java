/*
 * A task whose run does nothing.
 */
package com.apptimize;

final class EmptyTask extends BaseTask {
    @Override
    public void run() {
    }
}
