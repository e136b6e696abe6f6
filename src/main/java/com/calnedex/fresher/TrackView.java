/*
 * Renders a scrolling waveform display of a Track onto a SurfaceView, and lets touch drags scrub
 * or nudge playback. All instances share one static background thread. About 30 times a second it
 * walks the static views list, locks each registered surface's canvas and calls drawTrack, then
 * refreshes the optional shared eqView from the engine's output stream. Views join that list in
 * surfaceCreated and leave it in surfaceDestroyed, so a view is drawn only while its surface
 * exists. The Track is swapped under trackLock, so a frame never sees it change mid-draw.
 */
package com.calnedex.fresher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import app.engine.ScaleLayoutListener;
import app.engine.MainEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TrackView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * When true, the canvas is rotated so time lies along the other screen axis, and width and
     * height are swapped in surfaceChanged. Touch moves also set the playtime directly, and the
     * sample window is clamped to the track's bounds.
     */
    public boolean vertical;

    public Track track;
    /**
     * Zoom level: each pixel along the time axis covers 128 * scale samples, so larger values show
     * more audio per pixel.
     */
    public float scale = 1;

    /**
     * Views with a live surface. It is read by drawThread and changed from the surface callbacks,
     * always under its own lock.
     */
    public static final ArrayList<TrackView> views = new ArrayList<>();
    public SurfaceHolder holder;
    public boolean showBeatGrid = true;

    /**
     * Shared between the UI thread and drawThread. drawTrack resets their colours and stroke
     * widths every frame, so any setting made elsewhere is overwritten on the next pass.
     */
    public final Paint bitmapPaint, fillPaint, overlayPaint;
    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint = new Paint();
        fillPaint = new Paint();
        overlayPaint = new Paint();
        getHolder().addCallback(this);
        setOnTouchListener(this);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff222222);
        overlayPaint.setStyle(Paint.Style.FILL);

        // The thread is static, so only the first view to be constructed finds it not yet alive
        // and starts it.
        if (!drawThread.isAlive()) {
            drawThread.start();
        }
        getViewTreeObserver()
                .addOnGlobalLayoutListener(new ScaleLayoutListener(this));
        anchorDrawable = getResources().getDrawable(R.drawable.ic_cue_anchor, null);
    }
    /**
     * Frame loop shared by every view: draw all registered surfaces, update the EQ image, then
     * sleep so each pass takes about 33 ms.
     */
    public static final Thread drawThread = new Thread() {
        @Override
        public void run() {
            long logtimer = System.currentTimeMillis();
            try {
                while (true) {
                    long time_start = System.currentTimeMillis();
                    // size() is read outside the lock, so a view removed in the meantime can make
                    // get() throw. The catch below absorbs that, and the next pass reads the list
                    // afresh.
                    for (int i = 0; i < views.size(); i++) {
                        TrackView view = null;
                        try {
                            synchronized (views) {
                                view = views.get(i);
                            }
                            // holder can be nulled by surfaceDestroyed between the list read and
                            // this call; the resulting exception is caught below rather than
                            // ending the thread. The canvas goes back to the holder it came from.
                            SurfaceHolder holder = view.holder;
                            Canvas c = holder.lockCanvas();
                            if (c != null) {
                                // drawTrack's own failures are caught here, so unlockCanvasAndPost
                                // always follows a canvas that lockCanvas handed out.
                                try {
                                    drawTrack(view, c);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                holder.unlockCanvasAndPost(c);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The EQ chart is a 64x64 ARGB image fetched from native code. The bitmap is
                    // created once, cached in the stream's bitmaps[0], and refilled on each pass.
                    if (eqView != null) {
                        AudioStream stream = MainEngine.getInstance().outputStream;
                        Bitmap drawBitmap = null;
                        // A zero nativeHandle means the stream has no native side to query.
                        if (stream != null && stream.nativeHandle != 0) {
                            ByteBuffer buffer = AudioStream.getEqChart(stream.nativeHandle, 0);
                            if (buffer != null) {
                                if (stream.bitmaps[0] == null) {
                                    stream.bitmaps[0] = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                                }
                                stream.bitmaps[0].copyPixelsFromBuffer(buffer);
                                drawBitmap = stream.bitmaps[0];
                            }
                        }
                        if (drawBitmap != null) {
                            // views are only touched on their UI thread
                            ImageView view = eqView;
                            Bitmap bitmap = drawBitmap;
                            uiHandler.post(() -> view.setImageBitmap(bitmap));
                        }
                    }
                    // Frame pacing: a pass that took 20 ms sleeps 13 ms more to reach 33 ms. A
                    // pass of 33 ms or longer still sleeps 10 ms, so the loop always yields
                    // between passes.
                    long time_now = System.currentTimeMillis();
                    long time_span = time_now - time_start;
                    long threhhold = 33;
                    if (time_span < threhhold) {
                        sleep(threhhold - time_span);
                    } else {
                        sleep(10);
                    }
                    if (logtimer / 1000 != time_start / 1000) {
                        logtimer = time_start;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Trackview", "globalDrawThread exited");
            }
        }
    };
    public Drawable anchorDrawable;

    /**
     * Paints one frame. Time runs along canvas y from 0 to height, and each pixel there stands for
     * 128 * view.scale samples. The window starts a third of a screen before the playhead.
     */
    public static void drawTrack(TrackView view, Canvas canvas) {
        // surfaceChanged has not reported a size yet.
        if (view.width == 0 || view.height == 0)
            return;
        // The white background and the centre line are drawn before trackLock is taken, so a view
        // without a track still shows them.
        view.fillPaint.setColor(0xffffffff);
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), view.fillPaint);
        view.fillPaint.setColor(0xff222222);
        if (view.vertical) {
            canvas.drawLine(0, view.width / 2, view.height, view.width / 2, view.fillPaint);
        } else {
            canvas.drawLine(view.width / 2, 0, view.width / 2, view.height, view.fillPaint);
        }
        // Held for the rest of the frame, so setTrack cannot replace the track between the checks
        // below and its last use.
        synchronized (view.trackLock) {
            if (view.track == null) {
                return;
            }
            if (view.track.sampleCount <= 0) {
                return;
            }
            view.track.updateMeters();
            double playtime = view.track.getPlaytime();

            // Example: playtime 2 s at 44100 Hz gives startp 88200. With view.scale 1 and height
            // 600, width is 76800 samples, p0 is 62600 and p1 is 139400. That puts the playhead
            // 200 px in, a third of 600.
            int startp = (int)(playtime * view.track.sampleRate);
            // samplesPerColumn is how many samples one row of meterBitmaps covers. This local
            // shadows view.scale inside this method.
            int scale = view.track.samplesPerColumn;
            int width = (int)(view.scale * 128 * view.height);
            long p0 = startp - width/3;
            // Only the vertical layout clamps the window to the track. The other layout lets p0 go
            // negative, leaving blank space before sample 0.
            if (view.vertical && p0 < 0) {
                p0 = 0;
            }
            long p1 = p0 + width;
            // When the end is clamped, the window slides back to keep its full width, unless the
            // track is shorter than the window.
            if (view.vertical && p1 > view.track.sampleCount - 1) {
                p1 = view.track.sampleCount - 1;
                p0 = p1 - width;
                if (p0 < 0) {
                    p0 = 0;
                }
            }

            if (view.vertical) {
                // Rotating by -90 degrees and shifting by width lets all the drawing below keep
                // using y for time.
                canvas.rotate(-90);
                canvas.translate(-view.width, 0);
            }

            view.bitmapPaint.setAntiAlias(true);

            // Bands are drawn in the order 1, 0, 2, so band 2 ends up on top. gvec is indexed by
            // band, not by draw order.
            int[] svec = {2, 0, 1};
            float[] gvec = {0.75f, 1.25f, 1f};
            for (int i = svec.length - 1; i > -1; i--) {
                // The bar width scales with playback rate, the band's current gain and a fixed
                // per-band factor, and the bar is centred. Example: width 200, rate 1 and gain 1
                // on band 1 give 250, so f0 is -25 and the bar spills past both edges. The minimum
                // of 4 keeps a silent band visible.
                int fw = (int)(view.width * view.track.playbackRate * view.track.bandGains[svec[i]] * gvec[svec[i]]);
                if (fw < 4) {
                    fw = 4;
                }
                int f0 = (view.width - fw) / 2;
                int f1 = f0 + fw;
                // At a zoom of 64 or more the source switches to smallMeterBitmaps, where each row
                // covers 64 times as many samples. That is why their source rows are divided by 64
                // again.
                if (view.scale < 64) {
                    canvas.drawBitmap(
                            view.track.meterBitmaps[svec[i]],
                            new Rect(0, (int)(p0 / scale), 128, (int)(p1 / scale)),
                            new Rect(f0, 0, f1, view.height),
                            view.bitmapPaint
                    );

                } else {
                    canvas.drawBitmap(
                            view.track.smallMeterBitmaps[svec[i]],
                            new Rect(0, (int)(p0 / scale / 64), 128, (int)(p1 / scale / 64)),
                            new Rect(f0, 0, f1, view.height),
                            view.bitmapPaint
                    );

                }
            }

            {
                // A loop whose start equals its end counts as no loop. The bounds, in seconds,
                // become sample positions, are clipped to [p0, p1], are made relative to p0, and
                // are divided by 128 * view.scale to give pixels along y.
                if (view.track.loopStart != view.track.loopEnd) {
                    float p_loopStart = (float) (view.track.loopStart * view.track.sampleRate);
                    float p_loopEnd = (float) (view.track.loopEnd * view.track.sampleRate);
                    // Loops lying wholly outside the window are skipped.
                    if (p_loopStart < p1 && p_loopEnd > p0) {
                        if (p_loopStart != Double.POSITIVE_INFINITY && p_loopEnd != Double.POSITIVE_INFINITY) {
                            if (p_loopEnd > p1) {
                                p_loopEnd = p1;
                            }
                            p_loopEnd -= p0;
                            if (p_loopStart < p0) {
                                p_loopStart = p0;
                            }
                            p_loopStart -= p0;
                            p_loopStart /= 128.0f;
                            p_loopEnd /= 128.0f;
                            p_loopStart /= view.scale;
                            p_loopEnd /= view.scale;

                            view.overlayPaint.setColor(0x44112233);
                            // An enabled loop shades the full width. A loop that is set but
                            // disabled only gets a strip over the first 10% of the width.
                            if (view.track.loopEnabled) {
                                canvas.drawRect(0, p_loopStart, view.width, p_loopEnd, view.overlayPaint);
                            } else {
                                canvas.drawRect(0, p_loopStart, view.width * 0.1f, p_loopEnd, view.overlayPaint);
                            }
                        }
                    }
                }
            }

            {
                // Same conversion to pixels as the loop above, shaded in yellow and drawn only
                // while qloopEnabled is set.
                if (view.track.qloopEnabled) {
                    float p_loopStart = (float) (view.track.qloopStart * view.track.sampleRate);
                    float p_loopEnd = (float) (view.track.qloopEnd * view.track.sampleRate);
                    if (p_loopStart < p1 && p_loopEnd > p0) {
                        if (p_loopEnd > p1) {
                            p_loopEnd = p1;
                        }
                        p_loopEnd -= p0;
                        if (p_loopStart < p0) {
                            p_loopStart = p0;
                        }
                        p_loopStart -= p0;
                        p_loopStart /= 128.0f;
                        p_loopEnd /= 128.0f;
                        p_loopStart /= view.scale;
                        p_loopEnd /= view.scale;

                        view.overlayPaint.setColor(0x44ffff00);
                        canvas.drawRect(0, p_loopStart, view.width, p_loopEnd, view.overlayPaint);
                    }
                }
            }

            MainEngine mengine = MainEngine.getInstance();
            // Only active pads assigned to this track whose position lies strictly inside the
            // window are drawn, each as a 2 px line in the pad's colour.
            for (MainEngine.CuePad pad : mengine.cuePads) {
                if (pad.getTrack() != view.track)
                    continue;
                if (pad.isActive()) {
                    long cuepos = (long) (pad.getValue() * view.track.sampleRate);
                    if (cuepos > p0 && cuepos < p1) {
                        view.bitmapPaint.setColor(pad.color);
                        view.bitmapPaint.setStrokeWidth(2);
                        int offset = (int)((cuepos - p0) / 128.0f / view.scale);
                        canvas.drawLine(0, offset, view.width, offset, view.bitmapPaint);
                        // The 48 px anchor and the pad icon are drawn only at a zoom below 32 (512
                        // / 16).
                        if (view.scale < 512 / 16.0f) {
                            view.anchorDrawable.setTint(pad.color);
                            view.anchorDrawable.setBounds(view.width / 2 - 24, offset, view.width / 2 + 24, offset + 48);
                            view.anchorDrawable.draw(canvas);
                            canvas.drawBitmap(pad.icon, view.width / 2 - 24, offset,  view.bitmapPaint);
                        }
                    }
                }
            }
            if (view.showBeatGrid && view.track.bpm != 0) {
                // Beat spacing in samples: 120 bpm at 44100 Hz gives 22050. p_beatstart is the
                // index of the last beat at or before p0, counted from beatOffset seconds, so the
                // grid stays aligned while scrolling. Every fourth index, negative multiples
                // included, gets the darker colour.
                float p_bpm = 60.0f / view.track.bpm;
                p_bpm *= view.track.sampleRate;
                long p_beatstart = (long)Math.floor((p0 - view.track.beatOffset * view.track.sampleRate) / p_bpm);
                float pos = view.track.beatOffset * view.track.sampleRate + p_beatstart * p_bpm;
                while (pos < p1) {
                    if (p_beatstart % 4 == 0)
                        view.overlayPaint.setColor(0xdd222211);
                    else
                        view.overlayPaint.setColor(0x99222211);
                    float offset = (pos - p0) / 128.0f / view.scale;
                    canvas.drawLine(0, offset, view.width, offset, view.overlayPaint);
                    pos += p_bpm;
                    p_beatstart += 1;
                }
            }

            // Playhead: a 6 px line at startp. It sits a third of the way along unless the
            // vertical clamp moved the window.
            view.bitmapPaint.setColor(0xff444444);
            view.bitmapPaint.getStrokeWidth();
            view.bitmapPaint.setStrokeWidth(6);
            float xfer = (startp - p0) / 128.0f / view.scale;
            canvas.drawLine(0, xfer, view.width, xfer, view.bitmapPaint);
            view.bitmapPaint.setXfermode(null);
        }

    }

    public static ImageView eqView;
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Takes effect on the next frame. drawTrack and onTouch read it without locking.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTrack(Track track) {
        synchronized (trackLock) {
            this.track = track;
        }
    }
    /**
     * Size in layout terms: width runs across the time axis and height along it, swapped from the
     * surface size when vertical.
     */
    public int width, height;
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int _width, int _height) {
        this.width = vertical ? _height : _width;
        this.height = vertical ? _width : _height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored before the view joins views, so drawThread finds it set once the
        // view is listed.
        this.holder = holder;
        // Requests 25 fps on releases above Android R, while the draw thread itself aims for about
        // 30.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            holder.getSurface().setFrameRate(25, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
        synchronized (views) {
            views.add(this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The view leaves the list before holder is cleared, which narrows the window in which
        // drawThread can pick up a view with a null holder.
        synchronized (views) {
            views.remove(this);
        }
        this.holder = null;
    }

    /**
     * Guards track against a swap by setTrack while drawTrack runs.
     */
    public final Object trackLock = new Object();

    public long lastTouchTime;
    public float lastTouchPos;
    @Override
    public boolean onTouch(View view, MotionEvent e) {
        // Touch is ignored when there is no track, when the view is disabled, or when a controller
        // drives the track. Returning false lets the event pass on.
        if (track == null) { return false; }
        if (!isEnabled()) { return false; }
        if (track.isControllerLinked()) {
            return false;
        }
        switch(e.getAction()) {
            // Returning true on down is what makes the view receive the move events that follow.
            // The position and time stored here are the baseline for the first move.
            case (MotionEvent.ACTION_DOWN) :
                track.getTargetSpeed();
                lastTouchPos = vertical ? e.getX() : e.getY();
                lastTouchTime = System.currentTimeMillis();
                track.getPlaytime();
                return true;
            case (MotionEvent.ACTION_UP) :

                break;
            case (MotionEvent.ACTION_MOVE) :
                long time = System.currentTimeMillis() - lastTouchTime;
                // Two moves in the same millisecond are skipped, which avoids dividing by zero
                // below.
                if (time == 0) {
                    break;
                }
                lastTouchTime = System.currentTimeMillis();
                if (vertical) {
                    float pos = e.getX();
                    // Maps the touch x straight to a playtime. Example: pos 300 at 44100 Hz and
                    // scale 1 gives about 0.87 s.
                    track.setPlaytime(128 * pos / track.sampleRate * scale);
                    return false;
                } else {
                    float pos = vertical ? e.getX() : e.getY();
                    // Drag speed in seconds of audio per second, negated so that moving toward
                    // smaller y plays forward. Example: 10 px toward larger y in 16 ms, at 44100
                    // Hz and scale 1, gives about -1.81.
                    double m_speed = (-(pos - lastTouchPos) * 128 / track.sampleRate) / time * 1000f * scale;
                    lastTouchPos = pos;
                    // The speed goes straight to native code through the track's handle, as an
                    // instant pitch.
                    Track.nativeSetInstantPitch(track.handle, m_speed);
                    return false;
                }
        }
        return false;
    }


}
