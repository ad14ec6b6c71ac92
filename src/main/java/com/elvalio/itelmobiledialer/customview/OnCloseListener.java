package com.elvalio.itelmobiledialer.customview;

/**
 * Told when a panel has closed.
 */
public interface OnCloseListener {
    /**
     * No details are passed, so the implementer must know which panel closed.
     */
    void onClose();
}
