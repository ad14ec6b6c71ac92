/*
 * Lays out a handle and a content panel and moves both along one axis by a single value, position.
 * Layout places both from position, and drags shift it through moveTo. settle either jumps to the
 * open or closed place or starts a chain of ANIMATION_STEP messages whose steps shrink as the
 * target nears. Touches are taken only when they start on the handle. The listeners fire only when
 * the settled state changes.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * A drawer of two children, a handle and a content panel, sliding in one of four directions.
 * Closed, only the handle shows at its edge; open, the content fills the rest. Dragging the handle
 * moves both; a tap on it opens or closes the drawer.
 * Attributes (R.styleable.MultiDirectionSlidingDrawer): direction (0 rightToLeft, 1 bottomToTop,
 * 2 leftToRight, 3 topToBottom), handle and content (child ids), bottomOffset (how far the closed
 * handle sits beyond its edge), topOffset (the gap left at the far edge when open),
 * allowSingleTap (a tap toggles) and animateOnClick (a tap slides rather than jumps).
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    /**
     * Message code of an animation step, shared with DrawerHandler; STEP_DELAY is the gap between
     * steps in milliseconds.
     */
    static final int ANIMATION_STEP = 1000;
    private static final int STEP_DELAY = 16;

    private final boolean vertical;
    /** true when the drawer opens away from its top or left edge */
    private final boolean inverted;
    private final int handleId;
    private final int contentId;
    private final int bottomOffset;
    private final int topOffset;
    private final boolean allowSingleTap;
    private final boolean animateOnClick;
    private final int touchSlop;
    /**
     * The smallest animation step, 6 dp in pixels and at least 1, so steps stop shrinking near the
     * target.
     */
    private final int minStep;
    private final DrawerHandler handler = new DrawerHandler(this);
    private final Rect handleFrame = new Rect();
    private View handle;
    private View content;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    /**
     * The settled state; only finish changes it, so it keeps its value during a drag or slide.
     */
    private boolean opened;
    private boolean tracking;
    private boolean moved;
    private boolean animating;
    /** the handle's top (vertical) or left (horizontal) edge */
    private int position;
    /**
     * Where the running slide ends; downCoordinate and downPosition hold the touch coordinate and
     * the handle position when the drag began.
     */
    private int target;
    private int downCoordinate;
    private int downPosition;

    public MultiDirectionSlidingDrawer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
        final int direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, 1);
        this.vertical = direction == 1 || direction == 3;
        this.inverted = direction == 2 || direction == 3;
        this.handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
        this.contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
        this.bottomOffset = a.getDimensionPixelSize(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0);
        this.topOffset = a.getDimensionPixelSize(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0);
        this.allowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
        this.animateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
        a.recycle();
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.minStep = Math.max(1, (int) (6 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.handle = findViewById(this.handleId);
        this.content = findViewById(this.contentId);
    }

    private int handleSize() {
        return this.vertical ? this.handle.getMeasuredHeight() : this.handle.getMeasuredWidth();
    }

    /**
     * A bottomToTop drawer 800 high with a 60 high handle and bottomOffset 0 closes at 740. An
     * inverted drawer closes at -bottomOffset, so a positive offset pushes the handle past its
     * edge.
     */
    private int closedPosition() {
        return this.inverted ? -this.bottomOffset
                : (this.vertical ? getHeight() : getWidth()) - handleSize() + this.bottomOffset;
    }

    private int openedPosition() {
        // The same bottomToTop drawer opens at topOffset, and a topToBottom one at 800 - 60 -
        // topOffset. Both use the handle's measured size, so they hold only after measuring.
        return this.inverted ? (this.vertical ? getHeight() : getWidth()) - handleSize() - this.topOffset
                : this.topOffset;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The handle is measured first because the content gets what is left after it.
        measureChild(this.handle, widthMeasureSpec, heightMeasureSpec);
        final int contentWidth = this.vertical ? width : width - this.handle.getMeasuredWidth() - this.topOffset;
        // The content takes the whole cross axis and the main axis minus handle and topOffset, so
        // when open it fills the space from the handle to the far edge: 740 in the example above.
        final int contentHeight = this.vertical ? height - this.handle.getMeasuredHeight() - this.topOffset : height;
        this.content.measure(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // A layout pass during a drag or slide keeps the current position instead of snapping to
        // the settled place.
        if (!this.tracking && !this.animating) {
            this.position = this.opened ? openedPosition() : closedPosition();
        }
        final int handleWidth = this.handle.getMeasuredWidth();
        final int handleHeight = this.handle.getMeasuredHeight();
        final int contentWidth = this.content.getMeasuredWidth();
        final int contentHeight = this.content.getMeasuredHeight();
        if (this.vertical) {
            // The handle is centred across the axis; the content follows it, or precedes it when
            // inverted, so it trails the handle as it opens.
            final int left = (r - l - handleWidth) / 2;
            this.handle.layout(left, this.position, left + handleWidth, this.position + handleHeight);
            final int top = this.inverted ? this.position - contentHeight : this.position + handleHeight;
            this.content.layout(0, top, contentWidth, top + contentHeight);
        } else {
            final int top = (b - t - handleHeight) / 2;
            this.handle.layout(this.position, top, this.position + handleWidth, top + handleHeight);
            final int left = this.inverted ? this.position - contentWidth : this.position + handleWidth;
            this.content.layout(left, 0, left + contentWidth, contentHeight);
        }
    }

    /** Moves handle and content so the handle's edge is at p, kept between closed and open. */
    private void moveTo(final int p) {
        final int open = openedPosition();
        final int closed = closedPosition();
        // The clamp works either way round because inverted drawers open at the higher value.
        final int to = Math.max(Math.min(open, closed), Math.min(Math.max(open, closed), p));
        final int delta = to - this.position;
        // Offsetting moves the views without a layout pass; position is updated with them so the
        // next layout agrees.
        if (this.vertical) {
            this.handle.offsetTopAndBottom(delta);
            this.content.offsetTopAndBottom(delta);
        } else {
            this.handle.offsetLeftAndRight(delta);
            this.content.offsetLeftAndRight(delta);
        }
        this.position = to;
        invalidate();
    }

    /** Slides (animate) or jumps to the open or closed place. */
    private void settle(final boolean open, final boolean animate) {
        if (!animate) {
            moveTo(open ? openedPosition() : closedPosition());
            finish(open);
            return;
        }
        this.target = open ? openedPosition() : closedPosition();
        this.animating = true;
        this.handler.removeMessages(ANIMATION_STEP);
        this.handler.sendEmptyMessageDelayed(ANIMATION_STEP, STEP_DELAY);
    }

    /** One animation step, run by DrawerHandler; schedules the next until the target is reached. */
    void doAnimation() {
        if (!this.animating) {
            return;
        }
        final int remaining = this.target - this.position;
        // Each step covers a third of what remains, and at least minStep. From 740 to 0 the handle
        // moves 246, then 164, then 110 and so on, until the rest fits in one step and it snaps to
        // the target.
        final int step = Math.max(this.minStep, Math.abs(remaining) / 3);
        if (Math.abs(remaining) <= step) {
            moveTo(this.target);
            this.animating = false;
            finish(this.target == openedPosition());
        } else {
            moveTo(this.position + (remaining > 0 ? step : -step));
            this.handler.sendEmptyMessageDelayed(ANIMATION_STEP, STEP_DELAY);
        }
    }

    private void finish(final boolean open) {
        // Settling again in the same state, such as a drag released near where it began, fires no
        // listener.
        if (open == this.opened) {
            return;
        }
        this.opened = open;
        if (open && this.openListener != null) {
            this.openListener.onDrawerOpened();
        } else if (!open && this.closeListener != null) {
            this.closeListener.onDrawerClosed();
        }
    }

    private int coordinate(final MotionEvent event) {
        return (int) (this.vertical ? event.getY() : event.getX());
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // After a down on the handle, every later event of the gesture is taken from the
            // children.
            return this.tracking;
        }
        this.handle.getHitRect(this.handleFrame);
        if (!this.handleFrame.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        // Grabbing the handle stops a slide where it is; opened keeps its old value until this
        // gesture settles.
        this.handler.removeMessages(ANIMATION_STEP);
        this.animating = false;
        this.tracking = true;
        this.moved = false;
        this.downCoordinate = coordinate(event);
        this.downPosition = this.position;
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!this.tracking) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            final int delta = coordinate(event) - this.downCoordinate;
            // Movement within touchSlop counts as a tap, and once past it the gesture stays a
            // drag.
            if (Math.abs(delta) > this.touchSlop) {
                this.moved = true;
            }
            if (this.moved) {
                // The handle follows the finger relative to where it was at the down, not move by
                // move.
                moveTo(this.downPosition + delta);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.tracking = false;
            if (this.moved) {
                // A drag ends at whichever place is nearer.
                settle(Math.abs(this.position - openedPosition()) < Math.abs(this.position - closedPosition()), true);
            } else if (action == MotionEvent.ACTION_UP && this.allowSingleTap) {
                // A cancel without movement leaves the drawer as it was.
                settle(!this.opened, this.animateOnClick);
            }
        }
        // Consuming every event of a tracked gesture, its down included, keeps the rest of it
        // coming here.
        return true;
    }
}
