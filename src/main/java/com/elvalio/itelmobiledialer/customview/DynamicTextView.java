package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * A text view whose text size is the largest between minTextSize and maxTextSize at which its text
 * fits on one line of the width it is given.
 */
public class DynamicTextView extends TextView {
    private final float minTextSize;
    private final float maxTextSize;
    private final Paint measurePaint = new Paint();

    public DynamicTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DynamicTextView);
        this.maxTextSize = a.getDimension(R.styleable.DynamicTextView_maxTextSize, getTextSize());
        // Without minTextSize the floor is half of maxTextSize, and maxTextSize defaults to the
        // layout's text size.
        this.minTextSize = a.getDimension(R.styleable.DynamicTextView_minTextSize, this.maxTextSize / 2);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Fitting before super.onMeasure lets this measure pass use the new size. The width
        // excludes padding and compound drawables.
        fit(MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Zero while the super constructor sets the first text, so the fields are not read then.
        fit(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    private void fit(final int available) {
        // The static form is shared with NumberView.
        fit(this, this.measurePaint, this.minTextSize, this.maxTextSize, available);
    }

    /**
     * Sets the view's text size to the largest between min and max at which its text fits the
     * available width (nothing when that is not known yet).
     */
    static void fit(final TextView view, final Paint measurePaint, final float min, final float max, final int available) {
        // Zero or negative means the width is not known yet, so the size is left as it is.
        if (available <= 0) {
            return;
        }
        final String text = view.getText().toString();
        float size = max;
        // A copy of the view's paint, so typeface and settings match while the view's own paint
        // stays untouched.
        measurePaint.set(view.getPaint());
        measurePaint.setTextSize(size);
        // Steps down one pixel at a time from max. At min it stops even if the text still
        // overflows.
        while (size > min && measurePaint.measureText(text) > available) {
            size = Math.max(min, size - 1);
            measurePaint.setTextSize(size);
        }
        // Applied only when it differs, since setTextSize requests a new layout and so another
        // measure.
        if (size != view.getTextSize()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
