/*
 * Draws a seek bar as a round gauge: a filled background disc, a track arc, a progress arc from
 * startAngle sized by progress over max, centered text and an optional tinted icon. The view keeps
 * its own progress field and listener and does not use the superclass's. setProgress reports
 * changes as not from the user, while touch drags go through setProgressFromUser, which reports
 * them as from the user. A drag maps combined horizontal and vertical finger movement to an offset
 * from the value at touch down, and a tap with no click handler snaps back to defaultProgress.
 * Drawable state gains checked when progress is off its default and pressed during a touch, so the
 * color state lists can restyle each part.
 */
package com.calnedex.fresher;

import androidx.appcompat.widget.AppCompatSeekBar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import app.engine.ImageAttributes;

public class RoundSeekBar extends AppCompatSeekBar {


    /**
     * Clamps and redraws like setProgress, but tells the listener fromUser is true; only the touch
     * handler calls it.
     */
    private synchronized void setProgressFromUser(int progress) {
        updateProgress(progress);
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged(this, progress, true);
        }
    }

    public Paint progressPaint = new Paint();
    public Paint textPaint;
    public Paint arcPaint;
    public Paint backgroundPaint;
    public Rect textBounds;
    public float startAngle;
    public float sweepAngle;
    public CharSequence text;
    /**
     * Stays false until the constructor has set up paints and color lists; while false,
     * updateProgress skips refreshDrawableState and invalidate.
     */
    public boolean initialized = false;
    /**
     * Current value, stored here and returned by getProgress, so drawing and the drawable state
     * never read the superclass's progress.
     */
    public int progress;
    /**
     * Value that a plain tap restores, and against which the checked state and the gray marker
     * ring are judged.
     */
    public int defaultProgress = 0;
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = null;
    public ColorStateList textColors;
    public ColorStateList backgroundColors;
    public ColorStateList progressColors;
    public ColorStateList progressBackgroundColors;
    /**
     * Touch-down position and progress; a drag is measured from these, not from the previous move
     * event.
     */
    public float touchDownX;
    public float touchDownY;
    public int progressAtTouchDown;
    /**
     * Becomes true once a move passes the 16 px threshold and stays true until the next touch
     * down.
     */
    public boolean dragging;
    public boolean pressed;
    public Drawable iconDrawable;

    public RoundSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint();
        arcPaint = new Paint();
        backgroundPaint = new Paint();
        textBounds = new Rect();
        // Canvas angles run clockwise from three o'clock, so 135 plus 270 ends at 405, which is 45
        // degrees, leaving the gap at the bottom.
        startAngle = 135f;
        sweepAngle = 270f;
        progress = 0;
        progressPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1f); // stroke width of text
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        // No thumb is drawn; the progress arc shows the position.
        this.setThumb(null);

        TypedArray themeAttr = context.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.textSize,
                android.R.attr.strokeWidth
        });
        // This size is replaced below by the layout's textSize, or by 24 px when the layout sets
        // none.
        textPaint.setTextSize(themeAttr.getDimensionPixelSize(0, 24));  // text size
        progressPaint.setStrokeWidth(themeAttr.getDimensionPixelSize(1, 5));
        progressPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(themeAttr.getDimensionPixelSize(1, 5));
        themeAttr.recycle();

        textColors = getResources().getColorStateList(R.color.text_color, null);
        backgroundColors = getResources().getColorStateList(R.color.bg_color, null);
        progressColors = getResources().getColorStateList(R.color.progress_color, null);
        progressBackgroundColors = getResources().getColorStateList(R.color.progress_bg_color, null);

        initialized = true;

        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.text,
                android.R.attr.angle,
                android.R.attr.maximumAngle,
                android.R.attr.progress,
                android.R.attr.textSize
        });
        setText(attributes.getText(0));
        // The layout's angle and maximumAngle set start and sweep, with defaults equal to the
        // constructor's.
        setStartAngle(attributes.getFloat(1, 135f));
        setSweepAngle(attributes.getFloat(2, 270f));
        // Goes through the overridden setProgress, so the value is clamped to max and, since
        // initialized is already true, the view redraws.
        setProgress(attributes.getInt(3, 0));
        textPaint.setTextSize(attributes.getDimensionPixelSize(4, 24));
        attributes.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, ImageAttributes.ATTRS);
        iconDrawable = a.getDrawable(0);
        // mutate gives this view its own drawable state, so the setTint in draw does not change
        // other users of the same drawable.
        if (iconDrawable != null)
            iconDrawable = iconDrawable.getConstantState().newDrawable().mutate();
        a.recycle();
    }

    /**
     * Clamps p into 0..getMax(); with max 100, 150 becomes 100 and -5 becomes 0.
     */
    public void updateProgress(int p) {
        int m = 0;
        int x = getMax();
        if (p > x) m = x;
        else m = Math.min(x, p);
        this.progress = Math.max(0, m);
        if (initialized) {
            refreshDrawableState();
            invalidate();
        }
    }

    /**
     * Goes through setProgress, so the listener is told fromUser is false.
     */
    public synchronized void resetProgress() {
        setProgress(defaultProgress);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void draw(Canvas canvas) {
        // super.draw is skipped; background, disc, arcs, text and icon are all painted here in
        // that order.
        getBackground().draw(canvas);
        int size = Math.min(getWidth(), getHeight());
        float xCenter = getWidth() / 2f;
        float yCenter = getHeight() / 2f;

        float rx = size;
        // r is the arc's diameter: the shorter side less two stroke widths and 10 px, so size 200
        // with stroke 5 gives 180, keeping the stroke inside the disc.
        int r = (int) (rx - (progressPaint.getStrokeWidth() * 2 + 10));

        float current = getProgress();
        float max = getMax();

        float left = (getWidth() - r) / 2f;
        float top = (getHeight() - r) / 2f;
        float right = left + r;
        float bottom = top + r;
        // Scales the full sweep by progress over max; progress 50 of max 100 with a sweep of 270
        // gives 135 degrees.
        float sweepAngle = (current * this.sweepAngle / max);

        backgroundPaint.setColor(backgroundColors.getColorForState(
                getDrawableState(), backgroundColors.getDefaultColor()));
        canvas.drawCircle(
                xCenter, yCenter,
                size / 2f,
                backgroundPaint);

        // Returns only after the disc is drawn, so a very small view still shows its background.
        if (r <= 0) return; //not visible

        // A full gray ring under the track marks that the value is off its default.
        if (defaultProgress != progress && showDefaultMarker) {
            arcPaint.setColor(0xFF58595B);
            canvas.drawArc(left, top, right, bottom, 0, 360, false, arcPaint);
        }
        arcPaint.setColor(progressBackgroundColors.getColorForState(
                getDrawableState(), progressBackgroundColors.getDefaultColor()));


        // Track is drawn first, then the progress arc over it from the same start angle.
        canvas.drawArc(left, top, right, bottom, startAngle, this.sweepAngle, false, arcPaint);
        progressPaint.setColor(progressColors.getColorForState(
                getDrawableState(), progressColors.getDefaultColor()));

        canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, false, progressPaint);

        if (getText() != null) {
            String text = getText().toString();
            textPaint.setColor(textColors.getColorForState(
                    getDrawableState(), textColors.getDefaultColor()));

            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Subtracting bounds.left and bounds.bottom corrects for glyph offsets from the draw
            // origin, so the ink box, not the baseline, is centered.
            float centerX = (getWidth() / 2f) - (textBounds.width() / 2f)
                    - textBounds.left;
            float centerY = (getHeight() / 2f) + (textBounds.height() / 2f)
                    - textBounds.bottom;
            // draw text
            canvas.drawText(text, centerX, centerY, textPaint);
        }

        if (iconDrawable != null) {
            // Icon fills the middle third of the view; a 300 px wide view gives x from 100 to 200.
            iconDrawable.setBounds(
                    getWidth() / 3,
                    getHeight() / 3,
                    2 * (getWidth() / 3),
                    2 * (getHeight() / 3));
            iconDrawable.setTint(textColors.getColorForState(
                    getDrawableState(), textColors.getDefaultColor()));
            iconDrawable.draw(canvas);
            iconDrawable.clearColorFilter();
        }
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }


    public CharSequence getText() {
        return text;
    }

    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    public void setSweepAngle(float angle) {
        sweepAngle = angle;
    }

    public void setText(CharSequence text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textColors = ColorStateList.valueOf(color);
    }

    public boolean showDefaultMarker = true;

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are asked for, one each for the checked and pressed states merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        // checked here means the value differs from the default, so color lists keyed on
        // state_checked can show it.
        if (defaultProgress != progress && showDefaultMarker)
            mergeDrawableStates(drawableState, new int[]{android.R.attr.state_checked});
        if (pressed)
            mergeDrawableStates(drawableState, new int[]{android.R.attr.state_pressed});
        return drawableState;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                progressAtTouchDown = getProgress();
                dragging = false;
                pressed = true;
                refreshDrawableState();
                break;
            case MotionEvent.ACTION_MOVE:
                // Left and down movement both raise distance, which lowers progress; right and up
                // raise progress.
                float deltaX = touchDownX - event.getX();
                float deltaY = event.getY() - touchDownY;
                float delta = deltaX + deltaY;
                float distance = delta / 2;
                // Until half the combined offset reaches 16 px the move is ignored, so a tap can
                // still count as a click; after that the drag is live.
                if (!dragging) {
                    //required to be able to click
                    if (Math.abs(distance) < 16) {
                        return true;
                    } else {
                        dragging = true;
                    }
                }
                // Each 4 px of distance is one step, and steps are five times coarser when max is
                // below 50; moving right 80 px gives distance -40, d -10 and progress up 10, or up
                // 2 when max is below 50.
                int d = (int) (distance / 4);
                if (getMax() < 50) {
                    d /= 5;
                }
                // Result is taken from the touch-down value and clamped to 0..max.
                setProgressFromUser(Math.max(0, Math.min(progressAtTouchDown - d, getMax())));
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                // A tap resets to defaultProgress only when performClick reports that no click was
                // handled.
                if (!dragging && !performClick()) {
                    setProgressFromUser(defaultProgress);
                }
                refreshDrawableState();
                invalidate();
                break;
            // Cancel clears the pressed state without changing progress or calling the listener.
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                refreshDrawableState();
                invalidate();
                break;

        }
        return true;
    }

    /**
     * Neither redraws nor refreshes state; the new default shows on the next refresh.
     */
    public synchronized void setDefault(int progress) {
        this.defaultProgress = progress;

    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener mSeekBarChangeListener) {
        // Stored in this class's field; setProgress and the touch path call it directly.
        this.seekBarChangeListener = mSeekBarChangeListener;

    }

    @Override
    public synchronized void setProgress(int progress) {
        updateProgress(progress);
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged(this, progress, false);
        }
    }
}
