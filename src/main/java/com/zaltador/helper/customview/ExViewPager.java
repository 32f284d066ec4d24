/*
 * Extends ViewPager so it takes a drag away from its children only when the move is mostly
 * horizontal, and can be told never to take one. onInterceptTouchEvent records the raw down point
 * and measures each move from it. For a horizontal move it returns the GestureDetector's answer,
 * which XYScrollDetector decides from the scroll distances.
 */
package com.zaltador.helper.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zaltador.android.tools.Loger;

public class ExViewPager extends ViewPager
{
    /**
     * downX and downY hold the latest move's offset from the down point, while xscroll and yscroll
     * hold that down point in raw screen coordinates.
     */
    protected float downX;
    protected float downY;
    protected float upX;
    protected float upY;
    private float xscroll = 0;
    private float yscroll = 0;
    private boolean isIntercept;

    public ExViewPager(Context context)
    {
        super(context);
        init();
    }

    public ExViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mGestureDetector = new GestureDetector(new XYScrollDetector());
        mGestureDetector.setIsLongpressEnabled(false);
    }

    private GestureDetector mGestureDetector;

    // Return false if we're scrolling mostly in the y direction
    private class XYScrollDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (distanceY != 0 || distanceX != 0)
            {
                try
                {
                    // A tie or a mostly vertical step returns false: distanceX 3 with distanceY 5
                    // gives false, and distanceX 5 with distanceY 3 gives true.
                    if (Math.abs(distanceY) >= Math.abs(distanceX))
                        return false;
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            // While true, nothing is intercepted and ViewPager's own intercept logic never runs;
            // every touch goes to the children.
            if (isIntercept)
                return false;
            else
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        xscroll = ev.getRawX();
                        yscroll = ev.getRawY();
                        mGestureDetector.onTouchEvent(ev);
                        return super.onInterceptTouchEvent(ev);

                    case MotionEvent.ACTION_MOVE:
                        float x = ev.getRawX();
                        float y = ev.getRawY();
                        // Coordinates are truncated before subtracting, so raw x 120.7 with a
                        // start of 100.2 gives 120 - 100 = 20.
                        downX = (long) x - (long) xscroll;
                        downY = (long) y - (long) yscroll;
                        // A zero offset on either axis, such as a purely sideways 30 and 0, leaves
                        // the decision to ViewPager. Otherwise the larger axis decides: dx 30 and
                        // dy 10 asks the detector, while dx 10 and dy 30 defers to ViewPager.
                        if (downX == 0 || downY == 0)
                            return super.onInterceptTouchEvent(ev);
                        if (Math.abs(downX) > Math.abs(downY))
                            return mGestureDetector.onTouchEvent(ev);
                        else
                            return super.onInterceptTouchEvent(ev);
                    default:
                        return super.onInterceptTouchEvent(ev);
                }
            }
        }
        catch (IllegalArgumentException ex)
        {
            // An IllegalArgumentException is only logged, and the event is left to the children.
            Loger.d(ex.getMessage());
            return false;
        }
    }

    public void setIsIntercept(boolean isIntercept)
    {
        this.isIntercept = isIntercept;
    }
}
