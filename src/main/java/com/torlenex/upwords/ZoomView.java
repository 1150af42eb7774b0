/*
 * Custom view that zooms between 1x and 5x with a pinch and pans with a drag, drawing a fixed
 * 50-pixel light-grey square in the scaled space. onTouchEvent tracks the drag offset and passes
 * each event to a ScaleGestureDetector, whose listener updates scaleFactor. onDraw clamps the
 * offset to the scaled content, then applies scale followed by translation before drawing.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomView extends View {

    protected Paint mPaint = new Paint();

    private static int NONE = 0;
    private static int DRAG = 1;
    private static int ZOOM = 2;
    private int mode;

    private static float MIN_ZOOM = 1f;
    private static float MAX_ZOOM = 5f;
    private float displayHeight;
    private float displayWidth;

    private float scaleFactor = 1.f;
    private ScaleGestureDetector detector;
    private boolean dragged = false;

    /**
     * translate holds the current pan offset in screen pixels. previousTranslate holds the offset
     * saved when a gesture ends, which the next drag starts from.
     */
    private float startX = 0f,startY = 0f, translateX = 0f, translateY = 0f, previousTranslateX= 0f, previousTranslateY = 0f;

    public ZoomView(Context context) {
        super(context);
        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN :
                mode = DRAG;
                // Subtracting the saved offset makes a drag continue from it. With a previous
                // offset of -100 and a touch at x=300, startX becomes 400, so moving to 250 gives
                // translateX -150.
                startX = event.getX() - previousTranslateX;
                startY = event.getY() - previousTranslateY;
                break;
            case MotionEvent.ACTION_MOVE:
                translateX = event.getX() - startX;
                translateY = event.getY() - startY;
                // startX plus previousTranslateX is the point where the finger landed, so this
                // measures the distance moved from there.
                double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) +
                        Math.pow(event.getY() - (startY + previousTranslateY), 2));
                if(distance > 0) {
                    dragged = true;
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                dragged = false;
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = DRAG;
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
        }

        detector.onTouchEvent(event);

        // Redraws only while pinching or when a drag moves a zoomed view. At 1x a drag changes
        // translate but does not redraw.
        if ((mode == DRAG && scaleFactor != 1f && dragged) || mode == ZOOM) {
            invalidate();
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(scaleFactor, scaleFactor);
        displayWidth = getWidth();
        displayHeight = getHeight();
        // Keeps translateX within [(1 - scale) * width, 0]. For example, width 1000 at 2x allows
        // -1000 to 0, so -1500 clamps to -1000 and any positive value clamps to 0.
        if(translateX * -1 < 0) {
            translateX = 0;
        } else if(translateX * -1 > (scaleFactor - 1) * displayWidth) {
            translateX = (1 - scaleFactor) * displayWidth;
        }

        if(translateY * -1 < 0) {
            translateY = 0;
        } else if(translateY * -1 > (scaleFactor - 1) * displayHeight) {
            translateY = (1 - scaleFactor) * displayHeight;
        }
        // Divided by scaleFactor because the canvas is already scaled, so the shift lands as
        // translate screen pixels.
        canvas.translate(translateX / scaleFactor, translateY / scaleFactor);

        int color = Color.argb(255,230,230,230);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,0,50,50,mPaint);

        canvas.restore();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in each step's ratio and then clamps. For example, 4 times 1.5 gives 6,
            // which is stored as 5.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
            return true;
        }
    }
}
