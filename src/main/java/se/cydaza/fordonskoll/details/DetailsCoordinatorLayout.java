package se.cydaza.fordonskoll.details;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * An {@link android.support.design.widget.CoordinatorLayout} special version
 * used to stop the user from moving the page vertically
 * and horizontally at the same time.
 * Once a gesture has moved further than the touch slop along one axis, the rest of that
 * gesture is locked to that axis.
 * This is done by faking the motion event so that the coordinate of the other axis stays fixed.
 */
public class DetailsCoordinatorLayout extends CoordinatorLayout {

    /**
     * Position where the gesture started; after a lock is taken, the pinned axis reads its value
     * from here.
     */
    private float downX;
    private float downY;
    /**
     * At most one of the two locks is set per gesture; both are cleared on every ACTION_DOWN.
     */
    private boolean verticalLock;
    private boolean horizontalLock;
    /**
     * Distance in pixels, scaled for screen density, that a finger must travel before a lock is
     * taken.
     */
    private final int touchSlop;

    public DetailsCoordinatorLayout(Context context) {
        this(context, null);
    }

    public DetailsCoordinatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailsCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Rewrites each MOVE event in place, so super and the children only ever see the altered
     * coordinates. Only the first pointer's position decides the lock.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                verticalLock = false;
                horizontalLock = false;

                downX = e.getX();
                downY = e.getY();
                break;


            case MotionEvent.ACTION_MOVE:
                // Horizontal is tested first, so if one event passes the slop on both axes the
                // gesture locks horizontally.
                if (!verticalLock && !horizontalLock) {
                    // If the finger has moved horizontally past the touch slop,
                    // lock the gesture to horizontal movement by keeping y fixed.
                    if (Math.abs(downX - e.getX()) > touchSlop) {
                        horizontalLock = true;
                        // y is pinned at its value when the lock is taken, which is within
                        // touchSlop of the down point.
                        downY = e.getY();
                    }
                    // If the finger has moved vertically past the touch slop,
                    // lock the gesture to vertical movement by keeping x fixed.
                    else if (Math.abs(downY - e.getY()) > touchSlop) {
                        verticalLock = true;
                        downX = e.getX();
                    }
                }

                // Pin the coordinate of the locked-out axis so only movement
                // along the locked axis reaches the children.
                if (verticalLock) {
                    e.setLocation(downX, e.getY());
                } else if (horizontalLock) {
                    e.setLocation(e.getX(), downY);
                }
                // if no lock has been set then just use the first received location.
                else {
                    // Until a lock is taken, children see the finger as not having moved at all.
                    e.setLocation(downX, downY);
                }


                break;

        }
        // UP, CANCEL and all other actions pass through unchanged.
        return super.dispatchTouchEvent(e);
    }

}
