/*
 * A custom view that draws a 270-degree dial open at the bottom, with a progress arc and a round
 * thumb at the current value. progress is the only state. setProgress and touches both go through
 * updateProgress, which clamps the value to 0..180, redraws and notifies the listener. onDraw maps
 * progress to an angle on the arc, and updateOnTouch maps a touch point's angle about the content
 * centre back to progress.
 */
package net.hiddenscreen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A dial: an arc track, the progress arc and a thumb; touch sets the progress in seconds, 0 to MAX_PROGRESS (180). */
public class SeekArc extends View {
    /**
     * 180 steps spread over the 270-degree sweep, so each step is 1.5 degrees.
     */
    private static final int MAX_PROGRESS = 180;
    // the arc runs clockwise from lower left to lower right, open at the bottom
    private static final float START_ANGLE = 135;
    /**
     * Canvas angles start at 3 o'clock and grow clockwise. 135 plus 270 ends at 405, which is 45
     * degrees, leaving a 90-degree gap centred on 6 o'clock.
     */
    private static final float SWEEP_ANGLE = 270;

    /** Told when a touch starts, the progress changes and a touch ends. */
    public interface OnSeekArcChangeListener {
        void onStartTrackingTouch(SeekArc seekArc);

        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Scaled by screen density. onDraw also shrinks the arc by this amount so the thumb stays
     * inside the view.
     */
    private final float thumbRadius;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(0xFF1E88E5);
        thumbPaint.setColor(0xFF1565C0);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // fromUser is false, which tells the listener the change came from code.
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Values outside 0..180 are clamped, not rejected. The listener is told every time, even
        // when the value did not change.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
        if (listener != null) listener.onProgressChanged(this, this.progress, fromUser);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc runs through the thumb's centre, so subtracting the thumb radius keeps the thumb
        // inside the content area. A view too small for that draws nothing.
        float radius = Math.min(contentWidth(), contentHeight()) / 2f - thumbRadius;
        if (radius <= 0) return;
        float cx = getPaddingLeft() + contentWidth() / 2f;
        float cy = getPaddingTop() + contentHeight() / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Linear mapping: progress 90 gives a 135-degree sweep, which puts the thumb at 270
        // degrees, straight above the centre.
        float sweep = SWEEP_ANGLE * progress / MAX_PROGRESS;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        // The arc angles are in degrees, but cos and sin need radians.
        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(cx + radius * (float) Math.cos(thumbAngle),
                cy + radius * (float) Math.sin(thumbAngle), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                updateOnTouch(event);
                // Returning true on ACTION_DOWN is what makes the view receive the MOVE and UP
                // events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                updateOnTouch(event);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            // A cancelled gesture ends tracking without moving the value to the last touch point.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Turns the touch's angle around the centre into progress; a touch in the gap goes to the nearer end. */
    private void updateOnTouch(MotionEvent event) {
        float cx = getPaddingLeft() + contentWidth() / 2f;
        float cy = getPaddingTop() + contentHeight() / 2f;
        // atan2 of y then x, with y growing downward, gives the canvas angle in the range -180 to
        // 180.
        double angle = Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx));
        // Java's % keeps the sign, so 360 is added before the second %. A touch at 0 degrees gives
        // (0 - 135) % 360 = -135, then 225, which is progress 150.
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart > SWEEP_ANGLE) {
            // Touches in the gap are split at its middle, 45 degrees past the end. A touch at 285
            // is 15 past and snaps to the end (progress 180). Straight down, 315, is exactly 45
            // past and snaps to the start.
            fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        // Rounded to the nearest whole step; updateProgress clamps the result.
        updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * MAX_PROGRESS), true);
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
