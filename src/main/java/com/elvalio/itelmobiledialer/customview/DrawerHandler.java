/*
 * Relays messages to a sliding drawer on this handler's thread: each ANIMATION_STEP message
 * advances the drawer's animation through doAnimation, so the animation runs as a series of posted
 * steps.
 */
package com.elvalio.itelmobiledialer.customview;

import android.os.Handler;
import android.os.Message;

final class DrawerHandler extends Handler {
    final MultiDirectionSlidingDrawer drawer;

    DrawerHandler(final MultiDirectionSlidingDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {
            // Only the animation step is acted on; every other code is dropped.
            case MultiDirectionSlidingDrawer.ANIMATION_STEP:
                this.drawer.doAnimation();
                break;
            default:
                break;
        }
    }
}
