/*
 * Draws a progress ring that fills the view, with the percentage optionally drawn in its centre.
 * Setters clamp progress into 0..max and call postInvalidate. Because setters and onDraw are
 * synchronized, a draw never sees max and progress halfway through a change.
 */
package fr.norvodor.sdk.utils.ui.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import fr.norvodor.cpcframework.cpcutils.R;

/**
 * Progress drawn as a ring: the part done over the whole ring, with the percentage in its middle.
 * Its XML attributes (styleable RingProgressBar) are optional; style 1 fills the done part as a
 * pie instead of a stroke.
 */
public class RingProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mRingColor;
    private final int mRingProgressColor;
    private final float mRingWidth;
    private final int mTextColor;
    private final float mTextSize;
    private final boolean mTextIsShow;
    private final int mStyle;
    private int mMax;
    private int mProgress = 0;

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RingProgressBar);
        mMax = a.getInteger(R.styleable.RingProgressBar_max, 100);
        mRingColor = a.getColor(R.styleable.RingProgressBar_ringColor, Color.LTGRAY);
        mRingProgressColor = a.getColor(R.styleable.RingProgressBar_ringProgressColor, Color.rgb(0x33, 0x99, 0xCC));
        mRingWidth = a.getDimension(R.styleable.RingProgressBar_ringWidth, 6 * density);
        mStyle = a.getInt(R.styleable.RingProgressBar_style, 0);
        mTextColor = a.getColor(R.styleable.RingProgressBar_textColor, Color.DKGRAY);
        mTextIsShow = a.getBoolean(R.styleable.RingProgressBar_textIsShow, true);
        mTextSize = a.getDimension(R.styleable.RingProgressBar_textSize, 16 * density);
        a.recycle();
    }

    public synchronized void setMax(int max) {
        mMax = max;
        mProgress = Math.max(0, Math.min(mProgress, mMax));
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Clamped to 0..mMax: with max 100, setProgress(150) stores 100 and setProgress(-5) stores
        // 0.
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke width so the stroke, which is centred on the oval's
        // edge, stays inside the view. With a 6 px width the oval spans 3 to width-3.
        float half = mRingWidth / 2;
        mOval.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
        mPaint.setColor(mRingColor);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(mRingProgressColor);
        if (mStyle == 1) {
            mPaint.setStyle(Paint.Style.FILL);
        }
        // Degrees of the done part. A max of 0 or less draws no arc instead of dividing by zero;
        // progress 25 of 200 sweeps 45 degrees.
        float sweep = mMax > 0 ? 360f * mProgress / mMax : 0;
        // The arc starts at -90, the top. useCenter is true only for style 1, so the filled arc
        // becomes a pie slice.
        canvas.drawArc(mOval, -90, sweep, mStyle == 1, mPaint);
        if (mTextIsShow) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The percentage is computed back from the sweep: 45 / 3.6 gives 12, truncated from
            // 12.5.
            String text = (int) (sweep / 3.6f) + "%";
            // The baseline is set so the text's ascent-to-descent box is centred vertically.
            // Ascent is negative, so subtracting it moves the baseline down.
            canvas.drawText(text, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
        }
    }
}
