package com.media.systemadsolution.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.media.systemadsolution.R;
import com.media.systemadsolution.util.SkyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-area loading overlay holding a dot animation, a tip or progress text and a network-speed
 * text. The public methods each pick one mode, and only BUFFER and START_UP arm a timeout.
 */
public class MediaLoadingView extends LinearLayout {
    /**
     * Holds no nulls or duplicates, because addTimeoutListener filters them.
     */
    private List<TimeoutListener> listeners = new ArrayList<>(3);

    private NewSkyLoadingView loadingDotsView;
    private TextView updateTextView, networkSpeed;
    private String mUpdateText;
    /**
     * Timeout in milliseconds. startUp and buffer replace it, and the new value stays for later
     * modes.
     */
    private long bufferTimeout = 35 * 1000;
    private Context mContext;
    private String startPreparedName = "";
    private int mCurrentMode = MODE_DEFAULT;
    private static final int TIME_DEFAULT_VIEW_UPDATE = 500;
    private String mLoadingText;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_BUFFER = 1;
    public static final int MODE_START_UP = 2;
    public static final int MODE_LOADING = 3;
    public static final int MODE_CANCEL = 4;
    public static final int MODE_PLAY_ERROR = 5;
    private static final int COUNT_DEFAULT_VIEW = 5;
    private List<GradientDrawable> gradientDrawableList = null;

    public MediaLoadingView(Context context) {
        super(context);
        init(context);
    }

    public MediaLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // getString returns null when prepare_name is absent. Null, empty and the literal "null"
        // all count as no name.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PrepareView);
        startPreparedName = array.getString(R.styleable.PrepareView_prepare_name);
        array.recycle();
        init(context);
    }

    public MediaLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PrepareView);
        startPreparedName = array.getString(R.styleable.PrepareView_prepare_name);
        array.recycle();
        init(context);
    }

    /**
     * 界面超时回调
     */
    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            for (TimeoutListener timeoutListener : listeners) {
                timeoutListener.onTimeout(mCurrentMode);
            }
        }
    };

    /**
     * 清除超时回调
     */
    private void removeTimeoutCallback() {
        if (null != timeoutRunnable) {
            this.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * 显示加载动画及提示文字
     */
    private void startAnimator(boolean isShow) {
        // mLoadingText already starts with "%", so this shows as "0%" followed by the tip.
        startAnimator(isShow, "0" + mLoadingText);
    }

    private void startAnimator(boolean isShow, String loadingTips) {
        this.setVisibility(View.VISIBLE);
        showOrHideText(isShow, loadingTips);
        if (TextUtils.isEmpty(startPreparedName) || "null".equalsIgnoreCase(startPreparedName)) {
            startNetworkSpeedUpdates();
        }

        loadingDotsView.startAnim();

    }

    private void stopAnimator() {
        this.setVisibility(View.GONE);
        loadingDotsView.stopAnim();
        removeCallbacks(networkSpeedRunnable);
        networkSpeed.setVisibility(View.GONE);
    }

    /**
     * Bytes received up to the last refresh; below 0 when TrafficStats has no figure.
     */
    private long lastRxBytes = -1;

    /**
     * Shows the download speed of the last TIME_DEFAULT_VIEW_UPDATE ms, e.g. "512KB/s", and
     * refreshes itself until stopAnimator.
     */
    private final Runnable networkSpeedRunnable = new Runnable() {
        public void run() {
            long rxBytes = TrafficStats.getTotalRxBytes();
            if (lastRxBytes >= 0 && rxBytes >= lastRxBytes) {
                long speed = (rxBytes - lastRxBytes) * 1000 / TIME_DEFAULT_VIEW_UPDATE / 1024;
                networkSpeed.setText(speed + "KB/s");
                networkSpeed.setVisibility(View.VISIBLE);
            }
            lastRxBytes = rxBytes;
            postDelayed(this, TIME_DEFAULT_VIEW_UPDATE);
        }
    };

    private void startNetworkSpeedUpdates() {
        removeCallbacks(networkSpeedRunnable);
        lastRxBytes = TrafficStats.getTotalRxBytes();
        postDelayed(networkSpeedRunnable, TIME_DEFAULT_VIEW_UPDATE);
    }


    private void showOrHideText(boolean isShow) {
        showOrHideText(isShow, "0" + mLoadingText);
    }

    /**
     * Showing with empty text returns early and keeps the previous text and visibility. Hiding
     * uses INVISIBLE, so the text keeps its layout space.
     */
    private void showOrHideText(boolean isShow, String loadingTips) {
        if (isShow) {
            //显示进度
            if (TextUtils.isEmpty(loadingTips)) {
                return;
            }
            updateTextView.setVisibility(VISIBLE);
            updateTextView.setText(loadingTips);
        } else {
            //隐藏进度
            updateTextView.setVisibility(View.INVISIBLE);
            updateTextView.setText(loadingTips);
        }
    }

    /**
     * 创建圆角背景
     */
    private GradientDrawable createGradientDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        // Sizes are in pixels. The stroke uses the fill colour, so it only enlarges the shape.
        gradientDrawable.setCornerRadius(15);//设置圆角
        gradientDrawable.setStroke(5, color);//设置边框的宽度，颜色
        return gradientDrawable;
    }

    /**
     * 创建默认视图的前景色
     **/
    private void initGradientDrawable(String[] colors) {
        if (null == gradientDrawableList) {
            gradientDrawableList = new ArrayList<>();
        }
        gradientDrawableList.clear();
        for (int index = 0; index < COUNT_DEFAULT_VIEW; index++) {
            gradientDrawableList.add(createGradientDrawable(Color.parseColor(colors[index])));
        }
    }

    private void init(Context context) {
        mContext = context;
        // Progress is shown as number + this, so update(42) gives "42%" followed by the tip.
        mLoadingText = "%" + mContext.getString(R.string.media_loading_tip2);
        // Runs before the child views exist. Only the default branch, which touches none of them,
        // may run here.
        switchMode(MODE_DEFAULT);
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);

        //默认的加载动画
        loadingDotsView = new NewSkyLoadingView(context);
        loadingDotsView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        this.addView(loadingDotsView);

        //加载进度
        updateTextView = new TextView(context);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        textParams.topMargin = 48;
        updateTextView.setLayoutParams(textParams);
        updateTextView.setGravity(Gravity.CENTER);
        updateTextView.setText("0" + mLoadingText);
        updateTextView.setTextColor(Color.WHITE);
        updateTextView.setTextSize(30);
        updateTextView.setVisibility(GONE);
        this.addView(updateTextView);

        networkSpeed = new TextView(mContext);
        LayoutParams networkSpeedParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        networkSpeedParams.topMargin = 48;
        networkSpeed.setLayoutParams(networkSpeedParams);
        networkSpeed.setGravity(Gravity.CENTER);
        networkSpeed.setTextSize(24);
        networkSpeed.setTextColor(Color.WHITE);
        networkSpeed.setVisibility(View.GONE);
        this.addView(networkSpeed);
    }

    private void switchMode(int mode) {
        SkyLog.INSTANCE.i("MediaLoadingView", "switchMode: " + mode);
        mCurrentMode = mode;
        switch (mCurrentMode) {
            case MODE_BUFFER:
                // Removing before posting keeps at most one timeout pending. A repeat call
                // restarts the countdown.
                removeTimeoutCallback();
                this.setBackgroundColor(Color.TRANSPARENT);
                // The tip is set but kept hidden, because isShow is false.
                startAnimator(false, mContext.getString(R.string.media_loading_tip3));
                this.postDelayed(timeoutRunnable, bufferTimeout);
                break;
            case MODE_START_UP:
                removeTimeoutCallback();
                this.setBackgroundResource(R.drawable.ic_bg_media_loading);
                // Normalised so "null" never reaches the screen.
                if (TextUtils.isEmpty(startPreparedName) || "null".equalsIgnoreCase(startPreparedName)) {
                    startPreparedName = "";
                }
                startAnimator(false, startPreparedName + mContext.getString(R.string.media_loading_tip4));
                this.postDelayed(timeoutRunnable, bufferTimeout);
                break;
            case MODE_CANCEL:
                stopAnimator();
                removeTimeoutCallback();
                // Listeners get cancel() on every cancel, including detach and destroy.
                for (TimeoutListener timeoutListener : listeners) {
                    timeoutListener.cancel();
                }
                break;
            // Leaves any pending timeout in place, so it can still fire and report MODE_LOADING.
            case MODE_LOADING:
                this.setBackgroundResource(R.drawable.ic_bg_media_loading);
                startAnimator(true, "0" + mLoadingText);
                break;
            case MODE_PLAY_ERROR:
                // Order matters: stopAnimator hides the whole overlay, and the next line shows it
                // again without the dots. A later startAnimator makes the dots visible again
                // through startAnim.
                loadingDotsView.setVisibility(GONE);
                stopAnimator();
                this.setVisibility(VISIBLE);
                // If mUpdateText is empty, the text view keeps its previous state.
                showOrHideText(true, mUpdateText);
                this.setBackgroundResource(R.drawable.ic_bg_media_loading);
                removeTimeoutCallback();
                for (TimeoutListener timeoutListener : listeners) {
                    timeoutListener.cancel();
                }
                break;
            case MODE_DEFAULT:
            default:
                this.setBackgroundResource(R.drawable.ic_bg_media_loading);
                this.setVisibility(View.GONE);
                removeTimeoutCallback();
                break;
        }
    }

    /**
     * 开始加载播放
     */
    public void startUp(long bufferTime) {
        bufferTimeout = bufferTime;
        switchMode(MODE_START_UP);
    }

    /**
     * 加载完成播放
     */
    public void cancel() {
        switchMode(MODE_CANCEL);
    }

    /**
     * 播放错误显示错误信息
     */
    public void error(String updateText) {
        mUpdateText = updateText;
        switchMode(MODE_PLAY_ERROR);
    }

    /**
     * 播放缓冲loading
     */
    public void buffer(long bufferTime) {
        bufferTimeout = bufferTime;
        switchMode(MODE_BUFFER);
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * 视频缓冲加载显示百分比
     */
    public void load() {
        switchMode(MODE_LOADING);
    }

    /**
     * 释放移除Handler超时回调
     */
    @Override
    public void onDetachedFromWindow() {
        // Detaching runs the full cancel path, so pending timeouts are dropped and listeners are
        // told.
        super.onDetachedFromWindow();
        this.cancel();
    }

    /**
     * 载入超时监听
     */
    public void addTimeoutListener(TimeoutListener listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void update(int progress) {
        updateTextView.setText(progress + mLoadingText);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public interface TimeoutListener {
        /**
         * 释放一些超时接口
         */
        void cancel();

        /**
         * 播放超时的处理
         */
        void onTimeout(int mode);
    }

    public void destroy() {
        // Listeners are cleared first, so the cancel that follows notifies nobody.
        listeners.clear();
        cancel();
    }
}
