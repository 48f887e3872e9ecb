package com.media.systemadsolution.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Five dots in a row, 20 and 40 px either side of centre. Each dot dips, rises and brightens in a
 * loop, with the centre starting first and the outer pairs later.
 */
public class NewSkyLoadingView extends View {

    private Paint mPaintA, mPaintB;
    private List<Float> mCurYs;        // 5个小球的Current Y点
    private List<Integer> mAlphas;
    private List<Paint> mPaints;
    private List<AnimatorSet> mAnimSets;

    private final int mMoveOffset = 15;    // 小球移动或这弹起的偏移量
    private final int mRadius = 5;                // 小球的半径
    private final long mDuration = 1000;    // 每段动画的持续时长

    private boolean mStartAnim = false;
    private final int mSize = 5;

    public NewSkyLoadingView(Context context) {
        super(context);
        init();
        initAnim();
    }

    private void init() {
        mPaintA = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintA.setColor(Color.WHITE);
        mPaintA.setAlpha(102);

        mCurYs = new ArrayList<>();
        mAlphas = new ArrayList<>();
        mPaints = new ArrayList<>();
        mAnimSets = new ArrayList<>();

        // 初始化起始状态
        for (int i = 0; i < mSize; i++) {
            // Rest state: y 20 and alpha 102, which is 40% of 255.
            mCurYs.add(20f);
            mAlphas.add(102);

            // 初始化画笔的颜色
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            p.setAlpha(102);
            mPaints.add(p);

            // 初始化动画集合，按小球位置设置不同的启动延时
            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(mDuration);
            // Dot 0 waits 300 ms, dots 1–2 wait 600 ms and dots 3–4 wait 900 ms.
            animSet.setStartDelay(300);
            animSet.setInterpolator(new DecelerateInterpolator());
            if (i == 1 || i == 2) {
                animSet.setStartDelay(600);
            } else if (i == 3 || i == 4) {
                animSet.setStartDelay(900);
            }
            mAnimSets.add(animSet);
        }
    }

    private void initAnim() {

        // 设置动画帧延时
        ValueAnimator.setFrameDelay(40);

        for (int i = 0; i < mSize; i++) {
            mAnimSets.get(i).cancel();
            // Over 1000 ms y goes 20 → 35 → 5 → 20: down 15 px, up 15 px past rest, then back to
            // rest.
            ValueAnimator yAnimator = ObjectAnimator.ofFloat(20f, 35f, 5f, 20f);
            // Full opacity for most of the cycle, then back to the rest alpha of 102 at the end.
            ValueAnimator alphaAnim = ObjectAnimator.ofInt(255, 255, 255, 102);
            yAnimator.addUpdateListener(new YUpdateListener(this, i));
            alphaAnim.addUpdateListener(new AlphaUpdateListener(this, i));
            yAnimator.addListener(new AnimListenerAdapter(this, i));
            yAnimator.setDuration(mDuration);
            alphaAnim.setDuration(mDuration);
            yAnimator.setRepeatCount(ValueAnimator.INFINITE);
            yAnimator.setRepeatMode(ValueAnimator.RESTART);
            alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnim.setRepeatMode(ValueAnimator.RESTART);
            mAnimSets.get(i).playTogether(yAnimator, alphaAnim);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Minimum 90×40 px. Dots span centre ±40 plus radius 5, which is 90 wide, and y 5..35 plus
        // radius is 40 tall. WRAP_CONTENT (-2) and MATCH_PARENT (-1) also become these sizes.
        // params is changed in place.
        if (params.width < 90) {
            params.width = 90;
        }
        if (params.height < 40) {
            params.height = 40;
        }
        for (int i = 0; i < mCurYs.size(); i++) {
            mCurYs.set(i, 20f);
        }
        super.setLayoutParams(params);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 动画没启动时的绘制
        if (!mStartAnim) {
            for (int i = 0; i < mSize; i++) {
                mPaints.get(i).setAlpha(102);
                if (i == 0) {
                    // Integer division: an odd width puts the centre half a pixel left.
                    canvas.drawCircle(getWidth() / 2, 20, mRadius, mPaints.get(i));
                } else if (i == 1) {
                    canvas.drawCircle(getWidth() / 2 - mMoveOffset - 5, 20, mRadius, mPaints.get(i));
                } else if (i == 2) {
                    canvas.drawCircle(getWidth() / 2 + mMoveOffset + 5, 20, mRadius, mPaints.get(i));
                } else if (i == 3) {
                    canvas.drawCircle(getWidth() / 2 - 40, 20, mRadius, mPaints.get(i));
                } else {
                    canvas.drawCircle(getWidth() / 2 + 40, 20, mRadius, mPaints.get(i));
                }
            }
        } else {
            for (int i = 0; i < mSize; i++) {
                if (i == 0) {
                    canvas.drawCircle(getWidth() / 2, mCurYs.get(i), mRadius, mPaints.get(i));
                } else if (i == 1) {
                    canvas.drawCircle(getWidth() / 2 - mMoveOffset - 5, mCurYs.get(i), mRadius, mPaints.get(i));
                } else if (i == 2) {
                    canvas.drawCircle(getWidth() / 2 + mMoveOffset + 5, mCurYs.get(i), mRadius, mPaints.get(i));
                } else if (i == 3) {
                    canvas.drawCircle(getWidth() / 2 - 40, mCurYs.get(i), mRadius, mPaints.get(i));
                } else {
                    canvas.drawCircle(getWidth() / 2 + 40, mCurYs.get(i), mRadius, mPaints.get(i));
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Visibility drives the animation. startAnim and stopAnim call back into here, and the
        // mStartAnim checks stop the recursion.
        if (visibility == View.VISIBLE) {
            this.startAnim();
        } else {
            this.stopAnim();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.stopAnim();
    }

    public boolean isAnimRunning() {
        return mStartAnim;
    }

    public void destroy() {
        this.stopAnim();
    }


    public void startAnim() {
        if (mStartAnim) {
            return;
        }
        if (this.getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < mSize; i++) {
            mAnimSets.get(i).start();
        }
        mStartAnim = true;
    }

    public void stopAnim() {
        if (!mStartAnim) {
            return;
        }
        // Must be cleared before end(). Otherwise dot 4's end listener sees mStartAnim still true
        // and starts every set again.
        mStartAnim = false;
        for (int i = 0; i < mSize; i++) {
            mAnimSets.get(i).end();
            mAnimSets.get(i).cancel();
        }
        // Restores the rest state, so the redraw shows the idle row.
        for (int i = 0; i < mSize; i++) {
            mPaints.get(i).setAlpha(102);
            mCurYs.set(i, 20f);
        }
        this.invalidate();
        // A caller's INVISIBLE or GONE is kept.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Holds the view weakly so running animators do not keep it alive. Updates after stopAnim are
     * ignored.
     */
    public static class YUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<NewSkyLoadingView> views;
        public int mIndex = 0;

        public YUpdateListener(NewSkyLoadingView view, int index) {
            views = new WeakReference<NewSkyLoadingView>(view);
            this.mIndex = index;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (views == null || views.get() == null) {
                return;
            }
            try {
                if (views.get().mStartAnim) {
                    // The value is a Float because yAnimator comes from ofFloat. A bad cast is
                    // caught and only printed.
                    views.get().mCurYs.set(mIndex, (Float) animation.getAnimatedValue());
                    views.get().invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<NewSkyLoadingView> views;
        public int mIndex = 0;

        public AlphaUpdateListener(NewSkyLoadingView view, int index) {
            views = new WeakReference<NewSkyLoadingView>(view);
            this.mIndex = index;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (views == null || views.get() == null) {
                return;
            }
            try {
                if (views.get().mStartAnim) {
                    // Does not invalidate. The new alpha appears on the next redraw, which the y
                    // listener requests.
                    views.get().mPaints.get(mIndex).setAlpha((Integer) animation.getAnimatedValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class AnimListenerAdapter extends AnimatorListenerAdapter {
        private WeakReference<NewSkyLoadingView> views;
        private int mIndex = 0;

        public AnimListenerAdapter(NewSkyLoadingView view, int index) {
            views = new WeakReference<NewSkyLoadingView>(view);
            this.mIndex = index;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Only dot 4's listener restarts all five sets, so the restart happens once per round
            // and only while running.
            if (mIndex == 4) {
                if (views == null || views.get() == null) {
                    return;
                }

                if (views.get().mStartAnim) {
                    for (int i = 0; i < views.get().mSize; i++) {
                        views.get().mAnimSets.get(i).start();
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            if (views == null || views.get() == null) {
                return;
            }
            // All five sets are cancelled together, so only dot 0's listener does the reset, and
            // does it once.
            if (mIndex == 0) {
                for (int i = 0; i < views.get().mSize; i++) {
                    views.get().mPaints.get(i).setAlpha(102);
                    views.get().mCurYs.set(i, 20f);
                }
                views.get().invalidate();
            }
        }
    }
}
