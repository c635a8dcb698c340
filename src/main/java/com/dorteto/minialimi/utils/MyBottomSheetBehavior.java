package com.dorteto.minialimi.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dorteto.minialimi.R;

import java.lang.ref.WeakReference;

public class MyBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior< V > {
    /**
     * Callback for monitoring events about bottom sheets.
     */
    public static abstract class StateChangeCallback {

        /**
         * Called when the bottom sheet changes its state.
         *
         * @param bottomSheet The bottom sheet view.
         * @param newState    The new state. This will be one of {@link #STATE_DRAGGING}, {@link
         *                    #STATE_SETTLING}, {@link #STATE_EXPANDED}, {@link #STATE_COLLAPSED}, or {@link
         *                    #STATE_HIDDEN}.
         */
        public abstract void onStateChanged(View bottomSheet, int newState);

        /**
         * Called when the bottom sheet is being dragged.
         *
         * @param bottomSheet The bottom sheet view.
         * @param slideOffset The new offset of this bottom sheet. Offset
         *                    increases as this bottom sheet is moving upward. From 0 to 1 the sheet is between
         *                    collapsed and expanded states and below 0 it is between hidden and collapsed
         *                    states.
         */
        public abstract void onSlide(View bottomSheet, float slideOffset);

    }

    /**
     * The bottom sheet is dragging.
     */
    private static final int STATE_DRAGGING = 1;

    /**
     * The bottom sheet is settling.
     */
    private static final int STATE_SETTLING = 2;

    /**
     * The bottom sheet is expanded.
     */
    private static final int STATE_EXPANDED = 3;

    /**
     * The bottom sheet is collapsed.
     */
    private static final int STATE_COLLAPSED = 4;

    /**
     * The bottom sheet is hidden.
     */
    private static final int STATE_HIDDEN = 5;

    /**
     * Peek at the 9:16 ratio keyline of its parent.
     * <p>
     * This can be used as a parameter for {@link #setPeekHeight(int)}.
     */
    private static final int PEEK_HEIGHT_AUTO = -1;

    /**
     * The child view used to slide up and down.
     */
    private WeakReference< V > viewRef;

    /**
     * The child view that is in fact able to scroll
     */
    private WeakReference< View > nestedScrollingChildRef;

    /**
     * The current state of the bottom sheet.
     */
    private int state = STATE_COLLAPSED;

    /**
     * When true, the sheet can be dragged or flung down to parentHeight and settle in
     * STATE_HIDDEN.
     */
    private boolean hideable;

    /**
     * When true, shouldHide always returns true, so a hideable sheet released downward hides
     * instead of collapsing.
     */
    private boolean skipCollapsed;

    /**
     * Parent height from the last layout. It is also the top offset of the hidden state.
     */
    private int parentHeight;

    /**
     * Height of the bottom sheet when it is collapsed.
     */
    private int peekHeight;

    /**
     * Allow sliding up to the keyline height of the parent.
     */
    private boolean peekHeightAuto;

    /**
     * Minimum peek height permitted.
     */
    private int peekHeightMin;

    /**
     * The active pointer identifier while tracking a potential drag.
     */
    private int activePointerId;

    /**
     * The initial Y position, recorded as a touch event is processed.
     */
    private int initialY;

    /**
     * True while the current gesture started on the scrolling child. The drag helper then refuses
     * to capture the sheet.
     */
    private boolean touchingScrollingChild;

    /**
     * Helper for dragging the bottom sheet.
     */
    private ViewDragHelper viewDragHelper;

    /**
     * The maximum fling velocity, used when computing the current velocity.
     */
    private float maxVelocity;

    /**
     * Helper for handling velocity changes
     */
    private VelocityTracker velocityTracker;

    /**
     * The top offset of this bottom sheet when it is expanded.
     */
    private int minOffset;

    /**
     * The top offset of this bottom sheet when it is collapsed.
     */
    private int maxOffset;

    /**
     * Receives state and slide notifications. While null, nothing is notified.
     */
    private StateChangeCallback callback;

    /**
     * The dy of the last nested pre-scroll.
     */
    private int lastNestedScrollDy;

    /**
     * Used to record if the scroll was actually performed.
     */
    private boolean nestedScrolled;

    /**
     * Set on ACTION_DOWN when the touch lands outside the sheet and no pointer was recorded on the
     * scrolling child. The rest of that gesture is then neither intercepted nor handled.
     */
    private boolean ignoreEvents;

    /**
     * Default constructor for instantiating BottomSheetBehaviors.
     */
    public MyBottomSheetBehavior() {
    }

    /**
     * Default constructor for inflating BottomSheetBehaviors from layout.
     *
     * @param context The {@link Context}.
     * @param attrs The {@link AttributeSet}.
     */
    public MyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, android.support.design.R.styleable.BottomSheetBehavior_Layout);
        TypedValue peekHeightValue = typedArray.peekValue(1);
        // A raw value of PEEK_HEIGHT_AUTO (-1) selects automatic peek height. A missing attribute
        // also yields -1 and therefore auto.
        if (peekHeightValue != null && peekHeightValue.data == PEEK_HEIGHT_AUTO) {
            setPeekHeight(peekHeightValue.data);
        } else {
            setPeekHeight(typedArray.getDimensionPixelSize(1, -1));
        }
        setHideable(typedArray.getBoolean( 0, false));
        setSkipCollapsed(typedArray.getBoolean(2, false));
        typedArray.recycle();
        // Caps the velocity computed in getYVelocity.
        this.maxVelocity = (float) ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

    }

    // Saves the current sheet state.
    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, final V child) {
        return new SavedState(super.onSaveInstanceState(parent, child), this.state);
    }



    // Restores the sheet state; intermediate states become collapsed.
    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state) {
        MyBottomSheetBehavior.SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(parent, child, myState.getSuperState());
        if(myState.bottomSheetState != STATE_DRAGGING && myState.bottomSheetState != STATE_SETTLING) {
            this.state = myState.bottomSheetState;
        } else {
            this.state = STATE_COLLAPSED;
        }

    }

    // Lays out the child and places it according to the current state.
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        if (ViewCompat.getFitsSystemWindows(parent) && !ViewCompat.getFitsSystemWindows(child)) {
            ViewCompat.setFitsSystemWindows(child, true);

        }

        // First let the parent lay it out
        int savedTop = child.getTop();
        parent.onLayoutChild(child,layoutDirection);
        parentHeight = parent.getHeight();
        int peekHeight;
        if (peekHeightAuto) {
            if (peekHeightMin == 0) {
                peekHeightMin = parent.getResources().getDimensionPixelSize(
                        R.dimen.design_bottom_sheet_peek_height_min);

            }
            // Automatic peek leaves a 9:16 keyline. Example: parent 1920 x 1080 gives 1080 * 9 /
            // 16 = 607 and 1920 - 607 = 1313, raised to peekHeightMin if that is larger.
            peekHeight = Math.max(peekHeightMin, parentHeight - parent.getWidth() * 9 / 16);

        } else {
            peekHeight = this.peekHeight;

        }
        // Example: parent 1920, child 1200 and peek 300 give minOffset 720 and maxOffset 1620. A
        // child taller than the parent gives minOffset 0. maxOffset never falls below minOffset,
        // so a peek taller than the sheet collapses to the expanded position.
        minOffset = Math.max(0, parentHeight - child.getHeight());
        maxOffset = Math.max(parentHeight - peekHeight, minOffset);
        if (state == STATE_EXPANDED) {
            ViewCompat.offsetTopAndBottom(child, minOffset);

        } else if (hideable && state == STATE_HIDDEN) {
            ViewCompat.offsetTopAndBottom(child, parentHeight);
        } else if (state == STATE_COLLAPSED) {
            ViewCompat.offsetTopAndBottom(child, maxOffset);
        } else if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            // Undoes the parent's layout so a sheet that is mid-drag or mid-settle keeps its
            // pre-layout top.
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());

        }
        // The drag helper is created once, on the first layout.
        if (viewDragHelper == null) {
            viewDragHelper = ViewDragHelper.create(parent, dragCallback);

        }
        // Both references are refreshed on every layout, so a replaced scrolling child is picked
        // up.
        viewRef = new WeakReference(child);
        nestedScrollingChildRef = new WeakReference(findScrollingChild(child));

        return true;
    }

    // Decides whether touch events are intercepted from the children.
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!child.isShown()) {
            return false;

        } else {
            int action = MotionEventCompat.getActionMasked(event);
            if (action == MotionEvent.ACTION_DOWN) {
                // A new gesture clears the recorded pointer and recycles the velocity tracker, so
                // velocity from the previous gesture is not mixed in.
                this.resetTouchState();

            }
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();

            }
            this.velocityTracker.addMovement(event);
            View scroll;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    int initialX = (int) event.getX();
                    this.initialY = (int) event.getY();
                    scroll = this.nestedScrollingChildRef.get();
                    // Remembers the pointer that went down on the scrolling child. dragCallback
                    // then lets that child scroll while the sheet is expanded.
                    if (scroll != null && parent.isPointInChildBounds(scroll, initialX, this.initialY)) {
                        this.activePointerId = event.getPointerId(event.getActionIndex());
                        this.touchingScrollingChild = true;

                    }

                    this.ignoreEvents = this.activePointerId == ViewDragHelper.INVALID_POINTER && !parent.isPointInChildBounds(child, initialX, this.initialY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    this.touchingScrollingChild = false;
                    this.activePointerId = ViewDragHelper.INVALID_POINTER;

                    // The end of an ignored gesture clears the flag and returns without feeding
                    // the drag helper. Otherwise it falls through.
                    if(this.ignoreEvents) {
                        this.ignoreEvents = false;
                        return false;
                    }
                default:
                    //do nothing
            }

            if(!this.ignoreEvents && this.viewDragHelper.shouldInterceptTouchEvent(event)) {
                return true;

            } else {
                scroll = this.nestedScrollingChildRef.get();
                // Intercepts a move only if it is outside the scrolling child and the vertical
                // travel since ACTION_DOWN exceeds viewDragHelper.getTouchSlop().
                return action == MotionEvent.ACTION_MOVE && scroll != null && !this.ignoreEvents && this.state != STATE_DRAGGING && !parent.isPointInChildBounds(scroll, (int) event.getX(), (int) event.getY()) && Math.abs((float) this.initialY - event.getY()) > (float) this.viewDragHelper.getTouchSlop();

            }
        }
    }

    // Handles touch events on the bottom sheet.
    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!child.isShown()) {
            return false;
        } else {
            int action = MotionEventCompat.getActionMasked(event);
            // While already dragging, a new ACTION_DOWN is consumed before the drag helper sees
            // it.
            if (this.state == STATE_DRAGGING && action == MotionEvent.ACTION_DOWN) {
                return true;
            }

            this.viewDragHelper.processTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN) {
                this.resetTouchState();

            }

            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();

            }

            this.velocityTracker.addMovement(event);
            // Captures the sheet with the pointer of the current action once travel exceeds the
            // same threshold as in interception.
            if (action == MotionEvent.ACTION_MOVE && !this.ignoreEvents && Math.abs((float) this.initialY - event.getY()) > (float) this.viewDragHelper.getTouchSlop()) {
                this.viewDragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));

            }

            // Every event is consumed unless the gesture is ignored.
            return !this.ignoreEvents;

        }
    }

    // Accepts vertical nested scrolls.
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       V child, View directTargetChild, View target, int nestedScrollAxes) {

        lastNestedScrollDy = 0;
        nestedScrolled = false;
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    // Moves the sheet before the scrolling child consumes the scroll.
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                  V child, View target, int dx, int dy, int[] consumed) {
        // Nested scrolls from any view other than the tracked scrolling child are ignored.
        if (target != nestedScrollingChildRef.get())
            return;

        int currentTop = child.getTop();
        int newTop = currentTop - dy;
        if (dy > 0) {
            // Upward
            if (newTop < minOffset) {
                // Example: top 800, minOffset 720, dy 200 gives newTop 600. The sheet takes 80 and
                // stops expanded, leaving 120 for the child.
                consumed[1] = currentTop - minOffset;
                ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                setState(STATE_EXPANDED);
            } else {
                consumed[1] = dy;
                ViewCompat.offsetTopAndBottom(child, -dy);
                setState(STATE_DRAGGING);
            }
        } else if (dy < 0) {
            // Downward
            if (!ViewCompat.canScrollVertically(target, -1)) {
                // A hideable sheet follows the full dy with no lower bound. Otherwise it stops at
                // maxOffset and collapses.
                if (newTop > maxOffset && !hideable) {
                    consumed[1] = currentTop - maxOffset;
                    ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                    setState(STATE_COLLAPSED);
                } else {
                    consumed[1] = dy;
                    ViewCompat.offsetTopAndBottom(child, -dy);
                    setState(STATE_DRAGGING);
                }
            }
        }

        // Dispatched even when nothing moved, such as dy 0 or a downward scroll the target still
        // consumes.
        dispatchOnSlide(child.getTop());
        lastNestedScrollDy = dy;
        nestedScrolled = true;
    }

    // Settles the sheet when the nested scroll ends.
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout,
                                   V child, View target) {

        int top;
        int targetState;
        // Already at the expanded top: expanded is set whatever the target is and whether or not a
        // scroll happened.
        if (child.getTop() == minOffset) {
            setState(STATE_EXPANDED);
            return;
        }

        if (target != nestedScrollingChildRef.get() || !nestedScrolled) {
            return;
        }

        // The settle target follows the last dy. Upward expands, then the hide check applies, zero
        // snaps to the nearer end (ties collapse), and downward collapses.
        if (lastNestedScrollDy > 0) {
            top = minOffset;
            targetState = STATE_EXPANDED;
        } else if (hideable && shouldHide(child, getYVelocity())) {
            top = parentHeight;
            targetState = STATE_HIDDEN;
        } else if (lastNestedScrollDy == 0) {
            int currentTop = child.getTop();
            if (Math.abs(currentTop - minOffset) < Math.abs(currentTop - maxOffset)) {
                top = minOffset;
                targetState = STATE_EXPANDED;
            } else {
                top = maxOffset;
                targetState = STATE_COLLAPSED;
            }
        } else {
            top = maxOffset;
            targetState = STATE_COLLAPSED;
        }
        // When a settle animation starts, SettleRunnable drives it and applies targetState at the
        // end. Otherwise the state is set at once.
        if (viewDragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
            setState(STATE_SETTLING);
            ViewCompat.postOnAnimation(child,
                    new SettleRunnable(child, targetState));
        } else {
            setState(targetState);
        }
        nestedScrolled = false;
    }

    // Lets the scrolling child fling only while the sheet is not expanded, otherwise defers to the parent.
    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return target == nestedScrollingChildRef.get() && (state != STATE_EXPANDED || super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY));
    }

    /**
     * Sets the height of the bottom sheet when it is collapsed.
     *
     * @param peekHeight The height of the collapsed bottom sheet in pixels, or {@link #PEEK_HEIGHT_AUTO}
     *                   to configure the sheet to peek automatically at 9:16 ratio keyline
     */
    public final void setPeekHeight(int peekHeight) {
        boolean layout = false;
        // PEEK_HEIGHT_AUTO only sets the flag. The actual height is computed at the next layout.
        if (peekHeight == PEEK_HEIGHT_AUTO) {
            if (!peekHeightAuto) {
                peekHeightAuto = true;
                layout = true;

            }
        } else if (peekHeightAuto || this.peekHeight != peekHeight) {
            peekHeightAuto = false;
            this.peekHeight = Math.max(0, peekHeight);

            maxOffset = parentHeight - peekHeight;
            layout = true;

        }

        // Relayout is requested only while collapsed, because peek height affects only the
        // collapsed position.
        if (layout && state == STATE_COLLAPSED && viewRef != null) {
            View view = viewRef.get();
            if (view != null) {
                view.requestLayout();

            }

        }

    }

    /**
     * Sets whether this bottom sheet can hide when it is swiped down.
     *
     * @param hideable {@code true} to make this bottom sheet hideable.
     */
    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    /**
     * Sets whether this bottom sheet should skip the collapsed state when it is being hidden.
     * Setting this to true has no effect unless the sheet is hideable.
     *
     * @param skipCollapsed True if the bottom sheet should skip the collapsed state.
     */
    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    /**
     * Records the new state of the bottom sheet and notifies the callback.
     *
     * @param state The new state.
     */
    private void setState(int state) {
        // Repeating the current state notifies nobody. viewRef is dereferenced without a null
        // check, so this needs a prior layout.
        if (this.state == state) {
            return;

        }
        this.state = state;
        View bottomSheet = viewRef.get();
        if (bottomSheet != null && callback != null) {
            callback.onStateChanged(bottomSheet, state);


        }

    }

    private void resetTouchState() {
        // -1 means no active pointer.
        activePointerId = ViewDragHelper.INVALID_POINTER;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;


        }
    }

    /**
     * @param yVelocity the y-velocity of the view when it has been released
     * @return true if the view should 'hide', i.e. drop out of view outside the parent
     */
    private boolean shouldHide(View child, float yVelocity) {
        // With skipCollapsed, position and velocity are not considered.
        if (skipCollapsed) {
            return true;
        }
        if (child.getTop() < maxOffset) {
            // It should not hide, but collapse.
            return false;
        }
        final float newTop = child.getTop() + yVelocity * 0.1f;
        // Example: top 1700, velocity 2000, maxOffset 1620, peek 300 gives newTop 1900 and 280 /
        // 300 = 0.93 > 0.5, so it hides.
        return Math.abs(newTop - maxOffset) / (float) peekHeight > 0.5f;
    }

    /**
     * Recursively looks for a suitable scrolling child
     */
    private View findScrollingChild(View view) {
        // Returns the first view, depth first, that is a NestedScrollingChild, or null when there
        // is none.
        if (view instanceof NestedScrollingChild) {
            return view;

        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View scrollingChild = findScrollingChild(group.getChildAt(i));
                if (scrollingChild != null) {
                    return scrollingChild;

                }

            }

        }
        return null;
    }

    /**
     * @return the current velocity of the active pointer
     */
    private float getYVelocity() {
        // Units of 1000 mean pixels per second, the scale of maxVelocity and the hide friction.
        velocityTracker.computeCurrentVelocity(1000, maxVelocity);
        return android.support.v4.view.VelocityTrackerCompat.getYVelocity(velocityTracker, activePointerId);

    }

    private void dispatchOnSlide(int top) {
        View bottomSheet = viewRef.get();
        if (bottomSheet != null && callback != null) {
            if (top > maxOffset) {
                // Below collapsed the offset is negative, scaled by peek: maxOffset 1620, peek 300
                // and top 1770 give -0.5. Between collapsed and expanded it runs 0..1: minOffset
                // 720 and top 1170 give 450 / 900 = 0.5.
                callback.onSlide(bottomSheet, (float) (maxOffset - top) / peekHeight);
            } else {
                callback.onSlide(bottomSheet, (float) (maxOffset - top) / (maxOffset - minOffset));
            }
        }
    }

    /**
     * Gets a {@link BottomSheetBehavior} that your view's {@link ViewGroup.LayoutParams LayoutParams}
     * are associated with.
     *
     * @param view The bottom sheet view.
     * @param <V> The view type of the bottom sheet.
     * @return The behavior of the bottom sheet.
     * @throws IllegalArgumentException If the bottom sheet's layout params are not associated
     *     with a {@link BottomSheetBehavior}.
     */
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!( params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }

        CoordinatorLayout.Behavior b = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(b instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }

        return (BottomSheetBehavior< V >) b;
    }

    int clamp(int value, int min, int max) {
        // If min > max, min wins.
        return value < min? min:value > max? max:value;
    }

    protected static class SavedState extends android.support.v4.view.AbsSavedState {
        final int bottomSheetState;

        public SavedState(Parcelable source, int state) {
            super(source);
            this.bottomSheetState = state;
        }

        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            this.bottomSheetState = in.readInt();

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the superclass state and read back in the same order by the Parcel
            // constructor.
            out.writeInt(bottomSheetState);

        }

        public static final Creator< SavedState > CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        });

    }

    /**
     * The drag callbacks class that forwards callbacks logic to this class.
     */
    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Capture is refused while dragging, when the gesture began on the scrolling child,
            // and when expanded with the scrolling child still able to scroll for this pointer.
            if (state == STATE_DRAGGING) {
                return false;

            }
            if (touchingScrollingChild) {
                return false;

            }

            if (state == STATE_EXPANDED && activePointerId == pointerId) {
                View scroll = nestedScrollingChildRef.get();
                if (scroll != null && ViewCompat.canScrollVertically(scroll, -1)) {
                    return false;
                }
            }

            return viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            dispatchOnSlide(top);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if(state == ViewDragHelper.STATE_DRAGGING) {
                setState(STATE_DRAGGING);

            }

        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int top;
            int targetState;
            // Negative velocity is upward.
            if (yvel < 0) { // Moving up
                top = minOffset;
                targetState = STATE_EXPANDED;
            } else if (hideable && shouldHide(releasedChild, yvel)) {
                top = parentHeight;
                targetState = STATE_HIDDEN;
            } else if (yvel == 0.f) {
                int currentTop = releasedChild.getTop();
                if (Math.abs(currentTop - minOffset) < Math.abs(currentTop - maxOffset)) {
                    top = minOffset;
                    targetState = STATE_EXPANDED;
                } else {
                    top = maxOffset;
                    targetState = STATE_COLLAPSED;
                }
            } else {
                top = maxOffset;
                targetState = STATE_COLLAPSED;
            }
            // The settle target uses the current left, so there is no horizontal movement.
            if (viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
                setState(STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild,
                        new SettleRunnable(releasedChild, targetState));
            } else {
                setState(targetState);
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Vertical travel is limited to minOffset..maxOffset, or down to parentHeight when
            // hideable.
            return clamp(top, minOffset, hideable? parentHeight:maxOffset);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Horizontal drags never move the sheet.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // Vertical drag range in pixels, for example 1620 - 720 = 900 when not hideable.
            if (hideable) {
                return parentHeight - minOffset;
            } else {
                return maxOffset - minOffset;
            }
        }
    };

    /**
     * Reposts itself on the view while viewDragHelper.continueSettling(true) returns true, then applies
     * targetState once.
     */
    private class SettleRunnable implements Runnable {

        private final View view;

        private final int targetState;

        SettleRunnable(View view, int targetState) {
            this.view = view;
            this.targetState = targetState;
        }

        @Override
        public void run() {
            if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else {
                setState(targetState);
            }
        }
    }
}
