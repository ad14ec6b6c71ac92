package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialled number field. Its text shrinks, down to half the layout's size, so a long number
 * still fits the width; the size is refitted after every change of text or size.
 */
public class NumberView extends EditText {
    private final float maxTextSize;
    private final Paint measurePaint = new Paint();

    public NumberView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The layout's text size, taken once here. It is the ceiling, and half of it is the floor.
        this.maxTextSize = getTextSize();
    }

    /**
     * Sets the largest text size up to the layout's at which the text fits the width.
     */
    void update() {
        // Before the first layout the width is 0 and fit does nothing. onSizeChanged then refits.
        DynamicTextView.fit(this, this.measurePaint, this.maxTextSize / 2, this.maxTextSize,
                getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Posted, so the fit runs after the current text or size change has finished.
        post(new NumberViewUpdater(this));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new NumberViewUpdater(this));
    }
}
