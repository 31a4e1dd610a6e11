/*
 * Draws a 3D model through the native library on this view's surface and turns touch gestures into
 * native camera calls. setModel must run before the surface is created, because surfaceCreated
 * reads the model and path to build native state and then starts a Choreographer loop. While
 * active, doFrame renders a frame, advances the scroll inertia in moveAnimate and re-posts itself.
 * One finger scrolls through the gesture detector, two fingers rotate and pan, and a pinch scales.
 * The shared fields lastAction, scaleFlag and mTwoFingerPointerId link the detectors to the manual
 * pointer tracking in onTouchEvent.
 */
package com.cn.zenvalio.boneapp.assimp;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.cn.zenvalio.boneapp.model.Model3D;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class NativeAssimpView extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    public interface ModelListener {
        void load(int length);
    }

    /**
     * Limit for a change in angle between two events; a larger jump means atan2 crossed the ±180
     * boundary rather than a real turn.
     */
    private static final float MAX_DEGREES_IN_TWO_MOVE_EVENTS = 180;
    private static final float RADIAN_TO_DEGREE = 180 / (float) Math.PI;
    private static final float REFERENCE_DEGREES = 180;
    /**
     * Gets every touch event and is cleared when a gesture that never used more than two fingers
     * ends.
     */
    private VelocityTracker vt = VelocityTracker.obtain();
    private boolean moreThan2Fingers = false;
    private float oldX = 0;
    private float oldY = 0;
    private float oldTanDeg = 0;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Last single-finger scroll as {distanceX, distanceY, x, y}; moveAnimate replays it with
     * decaying strength, and null means no replay is pending.
     */
    private float[] lastAction = null;
    /**
     * Counts down from 50 to scale the replayed scroll. It starts at 0, so the first moveAnimate
     * call only moves it to 50.
     */
    private float animationCounter = 0.0f;
    private boolean scaleFlag;

    static int INVALID_POINTER_ID = -100;
    /**
     * Holds the action index from ACTION_POINTER_DOWN, not a pointer id; any value other than the
     * sentinel blocks single-finger scroll and allows two-finger pan.
     */
    private int mTwoFingerPointerId = INVALID_POINTER_ID;

    static {
        // Runs once when the class is initialised, so the native methods below can bind to
        // native-lib before any instance calls them.
        System.loadLibrary("native-lib");
    }

    //region native methods
    private native void nativeAssimpCreated(Surface surface, AssetManager assetManager, String objectResName, int modelCcw,int screenWidth,int canvasType);

    private native void nativeAssimpDestroyed();

    private native void nativeAssimpDoFrame();

    private native void nativeRotate(float degrees);

    private native void nativeAssimpChanged(int width, int height);

    private native void nativeAssimpScaleAsync(float scaleFactorDiff);

    private native void nativeAssimpScale(float scaleFactorDiff);

    private native void nativeAssimpMove(float distanceX, float distanceY, float x, float y);
    private native void initModel(float x, float y, float z, float scale);

    private native void nativeAssimpScrollAsync(int x, int y);

    private native void nativeAssimpScroll(float x, float y);

    public native void nodeShow(String nodename, boolean show);
    private native void nativeDoubleTap();
    //endregion

    private ModelListener modelListener;

    /**
     * Always passes 0 to the listener and does nothing when no listener is set.
     */
    public void loadFinish() {
        if (modelListener != null) {
            modelListener.load(0);
        }
    }

    public void setModelListener(ModelListener modelListener) {
        this.modelListener = modelListener;
    }

    private Model3D model;
    private String modelPath;

    /**
     * Both values are read in surfaceCreated, so they must be set before the surface exists or
     * that callback dereferences a null model.
     */
    public void setModel(Model3D model, String modelPath) {
        this.model = model;
        this.modelPath = modelPath;
    }

    //region life cycle methods

    public synchronized void moveAnimate() {
        // Each frame replays the stored scroll scaled by counter/50, for example 50/50 for the
        // full distance, then 49/50, down to 1/50. When the counter reaches 0 the action is
        // dropped and the counter resets to 50. A new scroll in mid-decay replaces the action but
        // keeps the current counter.
        if (lastAction != null && animationCounter != 0) {
            float distanceX = lastAction[0];
            float distanceY = lastAction[1];
            nativeAssimpMove(distanceX * animationCounter / 50, distanceY * animationCounter / 50, lastAction[2], lastAction[3]);
            animationCounter--;
        } else {
            lastAction = null;
            animationCounter = 50;
        }
    }

    public NativeAssimpView(Context context) {
        super(context);
        init();
    }

    public NativeAssimpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Registering the callback is what makes the surface lifecycle methods below run; without it
     * nothing is ever created natively.
     */
    private void init() {
        getHolder().addCallback(this);
        mScaleDetector = new ScaleGestureDetector(getContext().getApplicationContext(), listener);
        mTapScrollDetector = new GestureDetectorCompat(getContext(), new MyTapScrollListener());
    }

    class MyTapScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            nativeDoubleTap();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Single-finger scrolls move the model only while no second pointer is down. Each one
            // is also stored so moveAnimate keeps the motion going.
            if (mTwoFingerPointerId == INVALID_POINTER_ID) {
                nativeAssimpMove(distanceX, distanceY, e2.getX(), e2.getY());
                lastAction = new float[]{0, 0, 0, 0};
                lastAction[0] = distanceX;
                lastAction[1] = distanceY;
                lastAction[2] = e2.getX();
                lastAction[3] = e2.getY();
            }
            return true;
        }
    }

    ScaleGestureDetector mScaleDetector;
    /**
     * scaleFlag is true from the start to the end of a pinch, and onTouchEvent uses it to skip
     * two-finger panning while zooming.
     */
    private ScaleGestureDetector.OnScaleGestureListener listener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleFlag = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            scaleFlag = false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false leaves the event unhandled, so the detector keeps measuring from the
            // span at the last handled event. Each call then gets the factor built up since the
            // pinch began, for example 1.2 after the fingers have spread 20%.
            nativeAssimpScale(detector.getScaleFactor());
            return false;
        }
    };

    GestureDetectorCompat mTapScrollDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the manual tracking below, so their callbacks can
        // update shared state first.
        mTapScrollDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        // This flag stays set until ACTION_UP or ACTION_CANCEL, so the rest of a gesture that ever
        // used three or more fingers is ignored.
        if (event.getPointerCount() > 2) {
            moreThan2Fingers = true;
        }
        vt.addMovement(event);
        // Velocity in pixels per second, capped at 7500.
        vt.computeCurrentVelocity(1000, 7500f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                oldX = event.getX(0);
                oldY = event.getY(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Also marks a two-finger gesture as in progress for the scroll and pan checks.
                mTwoFingerPointerId = MotionEventCompat.getActionIndex(event);
                if (moreThan2Fingers) {
                    break;
                }
                // Resetting to 0 makes the next angle reading return no rotation, so a turn is not
                // measured against a stale angle.
                oldTanDeg = 0;
                // The midpoint of the first two fingers is the reference point for two-finger
                // panning.
                oldX = (event.getX(0) + event.getX(1)) / 2f;
                oldY = (event.getY(0) + event.getY(1)) / 2f;
                break;
            case MotionEvent.ACTION_MOVE:
                if (moreThan2Fingers) {
                    break;
                }
                // Rotation is damped by 50; a 10° clockwise turn becomes -10 and then -0.2 passed
                // to native code. It still applies while pinching.
                if (event.getPointerCount() == 2) {
                    // calculate how many degrees the two finger have moved
                    float rotationDegrees = -getRotatedDegBetween2Events(event);
                    // Call rotation on native part
                    nativeRotate(rotationDegrees / 50);

                    float newX = (event.getX(0) + event.getX(1)) / 2f;
                    float newY = (event.getY(0) + event.getY(1)) / 2f;
                    float distanceX = newX - oldX;
                    float distanceY = newY - oldY;
                    oldX = newX;
                    oldY = newY;
                    // The midpoint is always updated before this check, so a skipped pan does not
                    // build up a jump for the next event.
                    if (mTwoFingerPointerId == INVALID_POINTER_ID || scaleFlag) {
                        break;
                    }
                    // Pan is damped by 10; a midpoint shift of 30 px sends 3.
                    nativeAssimpScroll(distanceX / 10f, distanceY / 10f);
                }
                break;
            case MotionEvent.ACTION_UP:
                mTwoFingerPointerId = INVALID_POINTER_ID;
                if (moreThan2Fingers) {
                    moreThan2Fingers = false;
                    break;
                }
                vt.clear();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mTwoFingerPointerId = INVALID_POINTER_ID;
                if (moreThan2Fingers) {
                    break;
                }
                // The reference point moves to the finger that stays down; only the first two
                // pointer indexes are handled.
                if (event.getActionIndex() == 0) {
                    oldX = event.getX(1);
                    oldY = event.getY(1);
                } else if (event.getActionIndex() == 1) {
                    oldX = event.getX(0);
                    oldY = event.getY(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mTwoFingerPointerId = INVALID_POINTER_ID;
                moreThan2Fingers = false;
                break;
            default:

        }
        return true;
    }

    boolean active;

    @Override
    public void doFrame(long frameTimeNanos) {
        // The callback re-posts itself only while active, so clearing active ends the render loop
        // after the current frame.
        if (active) {
            nativeAssimpDoFrame();
            moveAnimate();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses pfc unless it is 0, then cfc; for example pfc 0 and cfc 3 give canvas type 3.
        int canvasType = model.getPfc() == 0 ? model.getCfc() : model.getPfc();
        nativeAssimpCreated(holder.getSurface(), getContext().getAssets(), modelPath, model.getCcw(), QMUIDisplayHelper.getScreenWidth(getContext()),canvasType);
        Choreographer.getInstance().postFrameCallback(this);
        active = true;
        System.out.println(String.format("%s     %s     %s      %s", model.getX(), model.getY(), model.getZ(), model.getScale()));
        // Runs after native creation so the initial position and scale apply to the model just
        // loaded.
        initModel(model.getX(), model.getY(), model.getZ(), model.getScale());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        System.out.println(String.format("width:  %s    height: %s", width, height));
        // Passes the new surface size to native code on each size or format change.
        nativeAssimpChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // active is cleared first so a frame already being handled will not re-post. The pending
        // callback is then removed before native state is destroyed, so no frame renders into a
        // freed surface.
        active = false;
        Choreographer.getInstance().removeFrameCallback(this);
        nativeAssimpDestroyed();
    }

    //endregion

    //region touch handling and related methods


    // Calculates the clock wise rotated degree between two motion events.
    private float getRotatedDegBetween2Events(MotionEvent event) {

        // method returns value between -180<rotationPerEvent<180
        float y = event.getY(1) - event.getY(0);
        // Gives the angle of the line from pointer 0 to pointer 1 in degrees, in the range -180 to
        // 180.
        float x = event.getX(1) - event.getX(0);
        float newTanDeg = (float) Math.atan2(y, x) * RADIAN_TO_DEGREE;
        // Returns 0 and stores the new angle when there is no previous angle or the line crossed
        // ±180. For example, old -170 and new 175 would differ by 345, which is reported as 0. An
        // actual angle of exactly 0 is also treated as having no previous angle.
        if ((oldTanDeg == 0)
                || (((newTanDeg - oldTanDeg) > MAX_DEGREES_IN_TWO_MOVE_EVENTS) && (newTanDeg >= 0)
                && (oldTanDeg <= 0))
                || (((oldTanDeg - newTanDeg) > MAX_DEGREES_IN_TWO_MOVE_EVENTS) && (oldTanDeg >= 0)
                && (newTanDeg <= 0))) {
            oldTanDeg = newTanDeg;
            return 0;
        }
        // For example, old 30 and new 40 give 10, and the stored angle becomes 40 for the next
        // event.
        float degSucc = newTanDeg - oldTanDeg;
        oldTanDeg = newTanDeg;
        return degSucc;
    }

}
