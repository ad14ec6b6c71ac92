package com.elvalio.itelmobiledialer.customview;

import android.os.Handler;
import android.os.Message;

final class DrawerHandler extends Handler {
    final MultiDirectionSlidingDrawer drawer;

    private DrawerHandler(final MultiDirectionSlidingDrawer drawer) {
        super();
        this.drawer = drawer;
    }

    /**
     * The byte argument is ignored; it only selects this constructor over the private one.
     */
    DrawerHandler(final MultiDirectionSlidingDrawer drawer, final byte unused) {
        this(drawer);
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {
            // Only message code 1000 is acted on; every other code is dropped.
            case 1000: // animation step
                this.drawer.doAnimation();
                break;
            default:
                break;
        }
    }
}
