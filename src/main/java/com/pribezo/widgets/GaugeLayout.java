package com.pribezo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pribezo.R;

public class GaugeLayout extends LinearLayout {
    private volatile float _angleCurrent;
    private volatile float _angleMax;
    /**
     * The one thread that animates the arc. setAngle takes the arc from it, under this view's lock.
     */
    private Thread _animation = null;

    private Paint _paintPrimary = null;
    private Paint _paintAccent = null;
    private Paint _paintBackground = null;

    private boolean _firstDraw = false;

    public GaugeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw unless this flag is cleared.
        this.setWillNotDraw(false);

        _paintPrimary = new Paint();
        _paintPrimary.setColor(getResources().getColor(R.color.colorPrimary));
        _paintPrimary.setAntiAlias(true);
        _paintPrimary.setStrokeCap(Paint.Cap.BUTT);
        _paintPrimary.setStyle(Paint.Style.STROKE);
        _paintPrimary.setStrokeWidth(15);

        _paintBackground = new Paint();
        _paintBackground.setColor(getResources().getColor(android.R.color.darker_gray));
        _paintBackground.setAntiAlias(true);
        _paintBackground.setStrokeCap(Paint.Cap.BUTT);
        _paintBackground.setStyle(Paint.Style.STROKE);
        _paintBackground.setStrokeWidth(15);

        _paintAccent = new Paint();
        _paintAccent.setColor(getResources().getColor(R.color.colorAccent));
        _paintAccent.setAntiAlias(true);
        _paintAccent.setStrokeCap(Paint.Cap.BUTT);
        _paintAccent.setStyle(Paint.Style.STROKE);
        _paintAccent.setStrokeWidth(2);
    }

    public GaugeLayout(Context context) {
        this(context, null);
    }

    /**
     * Sets the maximum angle to go to, and starts animating the arc if needed.
     * Use this if you wish to show the animation again.
     */
    public void setAngle(float angle) {
        setAngle(angle, false);
    }

    /**
     * Sets the maximum angle to go to, and if \p forceAnimate is true, starts animating the arc.
     */
    public synchronized void setAngle(float angle, boolean forceAnimate) {
        _animation = null;
        _angleCurrent = 0;
        _angleMax = angle;

        // An angle of zero or less leaves the arc empty. Before the first draw, without
        // forceAnimate, no thread starts here: the first draw starts it.
        if (0 < angle) {
            if (_firstDraw || forceAnimate) {
                startAnimatingArc();
            }
        }
    }

    private synchronized void startAnimatingArc() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Advances one degree about every 4 ms, so a 300 degree target takes roughly 1.2
                // s. A fractional target overshoots to the next whole degree, e.g. 90.5 ends at
                // 91.
                while (_angleCurrent < _angleMax) {
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (GaugeLayout.this) {
                        // A later setAngle has taken the arc from this thread.
                        if (_animation != Thread.currentThread()) return;
                        _angleCurrent++;
                    }
                    // Runs off the UI thread, so it posts the redraw instead of calling
                    // invalidate.
                    postInvalidate();
                }
            }
        });

        _animation = t;
        t.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // TODO: Use our measurements instead of this horrible hack XD
        if (canvas.getWidth() != canvas.getHeight()) {
            return;
        }

        // TODO: Remove those magic numbers (padding)
        RectF rect = new RectF(15, 15, canvas.getWidth() - 15, canvas.getHeight() - 15);
        RectF accentRect = new RectF(7, 7, canvas.getWidth() - 7, canvas.getHeight() - 7);

        // Starts at 120 degrees with a 300 degree sweep, leaving a 60 degree gap at the bottom.
        // Angles above 300 run past the grey track.
        canvas.drawArc(rect, 120, 300, false, _paintBackground);
        canvas.drawArc(rect, 120, _angleCurrent, false, _paintPrimary);
        canvas.drawArc(accentRect, 120, _angleCurrent, false, _paintAccent);

        // An angle set before the first draw starts animating here.
        if (!_firstDraw && _animation == null) startAnimatingArc();
        // From here on, setAngle animates without needing forceAnimate.
        _firstDraw = true;
    }
}
