/*
 * Applies one message to a state machine's owner by its what code: property-id comparison, an
 * update, a refresh, a status report to the listener, or disabling the SDK; any other code goes to
 * the machine's default handler. With SessionData.flowFlag set, a matched case falls through into
 * the cases that follow it in source order.
 */
package com.apptimize;

import android.os.Message;

class MessageStateTask extends BaseTask {

    final Message msg;
    final StateMachine machine;

    MessageStateTask(StateMachine machine, Message msg) {
        this.machine = machine;
        this.msg = msg;
    }

    @Override
    public void run() {
        // With the flow flag set, each case falls through to the next one.
        boolean fallThrough = SessionData.flowFlag;
        // Source order is 1, 2, 4, 3, 5, so under the flag code 4 falls into the status block of
        // case 3 rather than into case 5.
        switch (msg.what) {
            case 1: {
                MessageHandler.comparePropertyId(machine.owner, msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 2: {
                machine.owner.handleUpdate(msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 4: {
                machine.owner.refresh();
                if (!fallThrough) {
                    break;
                }
            }
            case 3: {
                // With no listener the method returns at once, which also skips case 5 and the
                // default even when the flag is set.
                if (machine.owner.statusListener == null) {
                    return;
                }
                // A nonzero arg1 reports active and zero reports inactive; under the flag, an
                // active report is followed immediately by an inactive one.
                if (msg.arg1 != 0) {
                    machine.owner.statusListener.onActive();
                    if (!fallThrough) {
                        break;
                    }
                }
                machine.owner.statusListener.onInactive();
                if (!fallThrough) {
                    break;
                }
            }
            case 5: {
                // The owner is marked disabled before the SDK-wide disable call.
                machine.owner.disabled = true;
                Apptimize.disable();
                if (!fallThrough) {
                    break;
                }
            }
            default: {
                StateMachine.handleDefault(machine, msg);
                break;

            }
        }
    }

}
