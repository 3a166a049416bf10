/*
 * Custom view that draws a circle growing from nothing to fill the shorter side while it fades
 * out, repeating every 1.2 seconds until stopped. startRippleAnimation moves mFraction from 0 to 1
 * and redraws on each frame. onDraw turns that fraction into a radius and an alpha, and draws
 * nothing while no animator is running.
 */
package com.talneza.peiyinbao.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talneza.peiyinbao.R;

/**
 * A ring that spreads out from the centre and fades, again and again, while a line records.
 */
public class RippleBackground extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mFraction = 0f;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void startRippleAnimation() {
        // Stopping first means two animators never drive the same fraction.
        stopRippleAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(1200);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopRippleAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Resetting the fraction and invalidating clears the last circle from the screen.
        mFraction = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAnimator != null) {
            // Alpha falls as the radius grows: at fraction 0.5 the alpha is 127 and the radius is
            // a quarter of the shorter side.
            mPaint.setAlpha((int) (255 * (1f - mFraction)));
            float radius = Math.min(getWidth(), getHeight()) / 2f * mFraction;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        }
    }
}
