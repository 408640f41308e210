/*
 * Routes one message by its what code to an action on the router's owner, with codes 1 to 6 mapped
 * to cases and any other code sent to the router's default handler. When SessionData.flowFlag is
 * set, a matched case also runs every case after it and then the default handler.
 */
package com.apptimize;

import android.os.Message;

class MessageRouteTask extends BaseTask {

    final Message msg;
    final MessageRouter router;

    MessageRouteTask(MessageRouter router, Message msg) {
        this.router = router;
        this.msg = msg;
    }

    @Override
    public void run() {
        // With the flow flag set, each case falls through to the next one.
        boolean fallThrough = SessionData.flowFlag;
        // Example: what == 4 with the flag set runs release, the property-id check, broadcastStop
        // and then the default handler; with the flag clear it runs only release.
        switch (msg.what) {
            case 1: {
                router.owner.handleRegister(msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 2: {
                router.owner.broadcastValue(msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 3: {
                router.owner.handleOwnership(msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 4: {
                router.owner.handleRelease(msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 5: {
                router.owner.verifyPropertyId(msg);
                if (!fallThrough) {
                    break;
                }
            }
            case 6: {
                router.owner.broadcastStop();
                if (!fallThrough) {
                    break;
                }
            }
            // Reached directly for unknown codes; when the flag is set it is also reached after
            // case 6, so the default handler sees known messages too.
            default: {
                MessageRouter.handleDefault(router, msg);
                break;

            }
        }
    }
}
