/*
 * Draws the section letters of a contacts list down its height. buildIndex scans a cursor once for
 * the letter and first-row position of each section. setIndex stores that list and asks for a
 * redraw, and onDraw spaces the letters evenly.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The side index of the contacts list: draws one letter per section, evenly over its height.
 */
public class CustomLinearLayout extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float maxTextSize;
    private ArrayList<Object[]> index = new ArrayList<Object[]>();

    public CustomLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // 14 scaled pixels in pixels, so the letters follow the font scale; small slots shrink
        // them further.
        this.maxTextSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
        this.paint.setColor(Color.DKGRAY);
        this.paint.setTextAlign(Paint.Align.CENTER);
        // A LinearLayout skips onDraw by default, which would leave the letters undrawn.
        setWillNotDraw(false);
    }

    /**
     * One entry per section of the cursor's rows, in row order: {String letter, Integer position of
     * the section's first row}. A name not starting with a letter falls under "#".
     */
    public static ArrayList<Object[]> buildIndex(final Cursor c, final String column) {
        final ArrayList<Object[]> sections = new ArrayList<Object[]>();
        // The cursor is moved back to this position at the end, leaving the caller's cursor where
        // it was.
        final int saved = c.getPosition();
        final int col = c.getColumnIndex(column);
        String last = null;
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            final String name = c.getString(col);
            final String letter = name != null && name.length() > 0 && Character.isLetter(name.charAt(0))
                    ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : "#";
            // Entries follow row order, so a letter gets a single entry only when its rows are
            // adjacent. For "anna", "Bob", "bert", "7up" the index is {"A",0}, {"B",1}, {"#",3}.
            if (!letter.equals(last)) {
                sections.add(new Object[]{letter, Integer.valueOf(c.getPosition())});
                last = letter;
            }
        }
        c.moveToPosition(saved);
        return sections;
    }

    public void setIndex(final ArrayList<Object[]> sections) {
        this.index = sections;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int size = this.index.size();
        if (size == 0) {
            return;
        }
        final float slot = (float) getHeight() / size;
        // Height 520 with 26 letters gives slots of 20, so the size is min(max, 18).
        this.paint.setTextSize(Math.min(this.maxTextSize, slot * 0.9f));
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs,
        // not their baseline, in each slot.
        final float centreShift = (this.paint.ascent() + this.paint.descent()) / 2;
        final float x = getWidth() / 2f;
        for (int i = 0; i < size; i++) {
            canvas.drawText((String) this.index.get(i)[0], x, slot * i + slot / 2 - centreShift, this.paint);
        }
    }
}
