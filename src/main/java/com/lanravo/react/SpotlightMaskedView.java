package com.lanravo.react;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * Darkens everything under it except a rounded hole over the masked view, to point the player at
 * that view. Touches inside the hole pass through to the views below; touches elsewhere stop
 * here.
 *
 * The masked view is given directly or by id (looked up in the window). A repeating task keeps
 * the hole over it while it is laid out or moves, until stopRepeatingTask is called.
 */
public class SpotlightMaskedView extends FrameLayout {

    private static final int MASK_COLOR = Color.argb(0xB3, 0, 0, 0);
    private static final long UPDATE_INTERVAL_MS = 100;

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final RectF mHole = new RectF();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float mDensity;

    private View mMaskView;
    private int mMaskRef = View.NO_ID;
    private int mInsetTop;
    private int mInsetBottom;
    private int mInsetLeft;
    private int mInsetRight;
    private float mCornerRadius;
    private boolean mHasHole = false;
    private boolean mRepeating = false;
    private boolean mAttached = false;

    private final Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            updateHole();
            if (mRepeating) {
                mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public SpotlightMaskedView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMaskPaint.setColor(MASK_COLOR);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Space around the masked view, in dp, under the keys "top", "bottom", "left" and "right".
     */
    public void setInsets(HashMap<String, Integer> insets) {
        mInsetTop = dp(insets.get("top"));
        mInsetBottom = dp(insets.get("bottom"));
        mInsetLeft = dp(insets.get("left"));
        mInsetRight = dp(insets.get("right"));
        updateHole();
    }

    /**
     * Corner radius of the hole, in dp.
     */
    public void setMaskCornerRadius(float radius) {
        mCornerRadius = radius * mDensity;
        invalidate();
    }

    public void setMaskView(View maskView) {
        mMaskView = maskView;
        updateHole();
    }

    /**
     * Id of the masked view, found in this view's window when no view was given.
     */
    public void setMaskRef(int maskRef) {
        mMaskRef = maskRef;
        updateHole();
    }

    /**
     * Stops following the masked view. With hide, the mask goes away as well.
     */
    public void stopRepeatingTask(boolean hide) {
        mRepeating = false;
        mHandler.removeCallbacks(mUpdateTask);
        if (hide) {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        mRepeating = true;
        mHandler.post(mUpdateTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        mRepeating = false;
        mHandler.removeCallbacks(mUpdateTask);
        super.onDetachedFromWindow();
    }

    /**
     * The masked view: the one given, else the one found by id in this view's window.
     */
    View getMaskedView() {
        if (mMaskView != null) {
            return mMaskView;
        }
        if (mMaskRef != View.NO_ID) {
            return getRootView().findViewById(mMaskRef);
        }
        return null;
    }

    boolean isInsideHole(float x, float y) {
        return mHasHole && mHole.contains(x, y);
    }

    private void updateHole() {
        View target = getMaskedView();
        if (target == null || !target.isShown() || target.getWidth() == 0 || !mAttached) {
            if (mHasHole) {
                mHasHole = false;
                invalidate();
            }
            return;
        }

        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);

        float left = targetLocation[0] - ownLocation[0] - mInsetLeft;
        float top = targetLocation[1] - ownLocation[1] - mInsetTop;
        float right = targetLocation[0] - ownLocation[0] + target.getWidth() + mInsetRight;
        float bottom = targetLocation[1] - ownLocation[1] + target.getHeight() + mInsetBottom;

        if (!mHasHole || mHole.left != left || mHole.top != top || mHole.right != right || mHole.bottom != bottom) {
            mHole.set(left, top, right, bottom);
            mHasHole = true;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mMaskPath.reset();
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mHasHole) {
            mMaskPath.addRoundRect(mHole, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        canvas.drawPath(mMaskPath, mMaskPaint);
    }

    /**
     * Touches inside the hole are left for the views below; all others are taken here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isInsideHole(event.getX(), event.getY());
    }

    private int dp(Integer value) {
        return value != null ? Math.round(value * mDensity) : 0;
    }
}
