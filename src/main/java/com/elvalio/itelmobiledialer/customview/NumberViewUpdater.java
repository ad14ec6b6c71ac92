/*
 * Wraps a NumberView so that running this task calls its update method.
 */
package com.elvalio.itelmobiledialer.customview;

final class NumberViewUpdater implements Runnable {
    final NumberView view;

    NumberViewUpdater(final NumberView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.update();
    }
}
