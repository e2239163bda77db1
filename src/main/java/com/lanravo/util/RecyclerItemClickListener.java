package com.lanravo.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports touches on the rows of a RecyclerView: onTouchDown when a finger lands on a row,
 * onItemClick when it is tapped, and onSwipeOutside when the finger leaves the row or the gesture
 * is cancelled (e.g. the list starts scrolling), so a pressed look can be undone.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface BaseItemClickListener {
        void onItemClick(View view, int position);

        void onTouchDown(View view, int position);

        void onSwipeOutside(View view, int position);
    }

    private final BaseItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    private View mPressedView;
    private int mPressedPosition = RecyclerView.NO_POSITION;

    public RecyclerItemClickListener(Context context, BaseItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        boolean tapped = mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (child != null) {
                    mPressedView = child;
                    mPressedPosition = recyclerView.getChildAdapterPosition(child);
                    if (mPressedPosition != RecyclerView.NO_POSITION) {
                        mListener.onTouchDown(child, mPressedPosition);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mPressedView != null && !isInside(mPressedView, event)) {
                    releasePressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                releasePressed(mPressedView != null && tapped && isInside(mPressedView, event));
                break;
            case MotionEvent.ACTION_CANCEL:
                releasePressed(false);
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    /**
     * A child that takes over the gesture cancels the press.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            releasePressed(false);
        }
    }

    /**
     * Ends the press, if any: a click on the pressed row, or else the release outside it.
     */
    private void releasePressed(boolean click) {
        if (mPressedView != null) {
            View view = mPressedView;
            int position = mPressedPosition;
            mPressedView = null;
            mPressedPosition = RecyclerView.NO_POSITION;
            if (position != RecyclerView.NO_POSITION) {
                if (click) {
                    mListener.onItemClick(view, position);
                } else {
                    mListener.onSwipeOutside(view, position);
                }
            }
        }
    }

    private static boolean isInside(View view, MotionEvent event) {
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        return bounds.contains((int) event.getX(), (int) event.getY());
    }
}
