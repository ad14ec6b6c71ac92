package com.elvalio.itelmobiledialer.customview;

/**
 * Told when a panel has opened.
 */
public interface OnOpenListener {
    /**
     * No details are passed, so the implementer must know which panel opened.
     */
    void onOpen();
}
