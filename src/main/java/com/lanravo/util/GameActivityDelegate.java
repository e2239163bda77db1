/*
 * Shows a game's content view through a virtual display instead of the activity window, unless
 * pass-through mode hands every call straight to the activity's internal methods. The expected
 * order is getInstance, then onCreate (decides pass-through and starts the handler thread), then
 * setContentView, then the SurfaceView callbacks. surfaceChanged creates the virtual display and
 * sets up OpenGL on the handler thread, and a Presentation shows the game view on that display.
 * Each frame arrives on a SurfaceTexture and is drawn onto the SurfaceView, and also onto an
 * encoder surface while a recording that arrived by local broadcast is running. A transparent view
 * on top scales touches with mEventMatrix and passes them and other input to the game view holder.
 */
package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.LanravoActivityInterface;
import com.lanravo.sync.YojimboSyncBridge;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance bridges activity lifecycle calls, SurfaceHolder callbacks, virtual-display
 * frames and layout changes of the SurfaceView. GL work runs on the mHandler thread and view work
 * on the UI thread.
 */
public class GameActivityDelegate implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener {
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
    private static final String TAG = "LanravoActivity";
    /**
     * The static sync-match fields are shared by every activity that uses the delegate, and
     * cleanupSyncMatchState resets them.
     */
    private static View mSyncOverlayView;
    private static boolean mIsSyncMatchInProgress = false;
    private static GameActivityDelegate sInstance;
    private GamePresentation mGamePresentation;
    private ViewGroup mSurfaceViewHolder;
    private VirtualDisplay mVirtualDisplay;
    private SurfaceTexture mVDSurfaceTexture;
    private boolean mPassThrough;
    private EventForwardingView mEventForwardingView;
    private ViewGroup mGameViewHolder;
    private View mGameView;
    private Surface mVDSurface;
    private WeakReference<Activity> mGameActivity;
    private SurfaceView mSurfaceView;
    private Handler mHandler;
    private int mWidthPixels;
    private int mHeightPixels;
    private EglCore mEglCore;
    private WindowSurface mOutputGLSurface;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;
    private long mFrameNum;
    private Matrix mEventMatrix = new Matrix();
    private int mPhysicalWidth;
    private int mPhysicalHeight;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;
    /**
     * Volatile because the UI thread clears it in surfaceDestroyed while the handler thread reads
     * it in onFrameAvailable.
     */
    private volatile boolean mIsDrawing;
    private long mPauseTime;
    /**
     * Total paused time in nanoseconds, subtracted from encoder timestamps so that paused spans
     * leave no gap in the recording.
     */
    private long mPresentationTimeDelta;
    /**
     * Volatile because the stop broadcast clears it on the receiver's thread while drawFrame reads
     * it on the handler thread.
     */
    private volatile boolean mIsRecording;
    private WindowSurface mEncoderGLSurface;
    private Surface mRecordingSurface;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mRefreshPeriodNanos;
    private double mDisplayFps;
    private final float[] mTempMatrix = new float[16];

    private GameActivityDelegate() {
        mPassThrough = false;
    }

    /**
     * Each call points the weak reference at the activity passed in, so the most recent caller
     * becomes the activity that every later method uses.
     */
    public static synchronized GameActivityDelegate getInstance(Activity baseActivity) {
        if (sInstance == null) {
            sInstance = new GameActivityDelegate();
        }
        sInstance.mGameActivity = new WeakReference<>(baseActivity);
        return sInstance;
    }

    /**
     * Registered on mSurfaceView in setContentView, so the game holder and the forwarding view
     * follow the SurfaceView's vertical bounds.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mEventForwardingView.setBottom(bottom);
    }

    @TargetApi(20)
    public void onCreate() {
        // Once pass-through is set on the shared instance it stays set, and later onCreate calls
        // skip the whole setup.
        if (mPassThrough) {
            return;
        }

        // Pass-through is chosen for LGE models starting with LG-H9, for API levels below
        // Lollipop, and for transient launches whose package name contains "appium". A launch
        // without TRANSIENT_ACTIVITY_FLAG always uses the virtual display.
        if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
            mPassThrough = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mPassThrough = true;
        } else if (!mGameActivity.get().getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
            mPassThrough = false;
        } else if (mGameActivity.get().getPackageName().contains("appium")) {
            mPassThrough = true;
        }

        if (mPassThrough) {
            return;
        }

        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

        // Only the two recording actions in the filter reach ActivityBroadcastReceiver, and
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(mGameActivity.get().getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        // The handler thread is created once and reused, so every GL call and frame callback runs
        // on this same thread.
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Runs only while no virtual display exists. It fills the pixel sizes, refresh rate and touch
     * scale that later drawing and input code read.
     */
    private void createVirtualDisplay(boolean isLandscape) {
        if (mVirtualDisplay == null) {
            DisplayManager displayManager = (DisplayManager) mGameActivity.get().getSystemService(Context.DISPLAY_SERVICE);
            Display primaryDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            Point point = new Point();
            primaryDisplay.getRealSize(point);
            mWidthPixels = point.x;
            mHeightPixels = point.y;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            primaryDisplay.getRealMetrics(displayMetrics);
            mDisplayFps = primaryDisplay.getRefreshRate();
            // Nanoseconds per refresh; at 60 Hz this is round(1e9 / 60) = 16,666,667.
            mRefreshPeriodNanos = Math.round(TimeUnit.SECONDS.toNanos(1) / mDisplayFps);

            // The real display size is reordered to the requested orientation. A 1080x2340 panel
            // gives a 2340x1080 display in landscape and a 1080x2340 display in portrait, whatever
            // the current rotation is.
            mPhysicalWidth = isLandscape ? Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) : Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            mWidthPixels = mPhysicalWidth;
            mPhysicalHeight = isLandscape ? Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) : Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
            mHeightPixels = mPhysicalHeight;
            int[] inputDeviceIds = InputDevice.getDeviceIds();
            InputDevice inputDevice = findTouchScreenDevice(inputDeviceIds);

            // Falls back to any device that reports motion ranges. With no such device the event
            // matrix keeps its earlier value, which is identity on first creation.
            if (inputDevice == null) {
                inputDevice = findDeviceWithMotionRange(inputDeviceIds);
            }

            if (inputDevice != null) {
                InputDevice.MotionRange xRange;
                InputDevice.MotionRange yRange;
                // The axis with the larger maximum is taken as the long side. In landscape it
                // becomes x, and in portrait it becomes y.
                if (isLandscape) {
                    if (inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
                        xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                        yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        xRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                        yRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                } else {
                    if (inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
                        xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                        yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        xRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                        yRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                }

                // Maps raw touch coordinates onto the virtual display's pixels
                float widthScale = mWidthPixels / (1.0f + xRange.getMax());
                // Example: a landscape 2340-pixel width with a touch x range of 0..4095 gives 2340
                // / 4096 ≈ 0.571, while a range of 0..2339 gives exactly 1.0.
                float heightScale = mHeightPixels / (1.0f + yRange.getMax());
                mEventMatrix.setScale(widthScale, heightScale);
            }

            // On first creation from surfaceChanged, mVDSurface is still null. setupOpenGL
            // attaches the SurfaceTexture-backed surface afterwards through setSurface.
            mVirtualDisplay = displayManager.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight, displayMetrics.densityDpi, mVDSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        }
    }

    /**
     * Returns the first device that is a touchscreen and has at least one motion range, or null.
     * Each rejected device is logged, including touchscreens that have no ranges.
     */
    private InputDevice findTouchScreenDevice(int[] inputDeviceIds) {
        InputDevice inputDevice = null;
        for (int inputDeviceId : inputDeviceIds) {
            inputDevice = InputDevice.getDevice(inputDeviceId);
            if ((inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != 0) {
                if ((inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty())) {
                    ContraUtils.log("REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " + inputDevice.toString());
                    break;
                }
            }
            ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + inputDevice.toString());
            inputDevice = null;
        }
        return inputDevice;
    }

    /**
     * Returns the first device that has any motion range, whatever its source, or null.
     */
    private InputDevice findDeviceWithMotionRange(int[] inputDeviceIds) {
        InputDevice inputDevice = null;
        for (int inputDeviceId : inputDeviceIds) {
            inputDevice = InputDevice.getDevice(inputDeviceId);
            if (inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty())
                break;
            inputDevice = null;
        }
        return inputDevice;
    }

    public static void setSyncMatchInProgress() {
        mIsSyncMatchInProgress = true;
    }

    /**
     * Hides the overlay before dropping it and the shared overlay instance.
     */
    public static void cleanupSyncMatchState() {
        mIsSyncMatchInProgress = false;
        if (mSyncOverlayView != null) {
            mSyncOverlayView.setVisibility(View.GONE);
        }
        mSyncOverlayView = null;
        SyncOverlayView.clearInstance();
    }

    @TargetApi(21)
    public void onResume() {
        // The sync bridge gets resume and pause notices only while a sync match has been flagged.
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }
        ContraUtils.log(TAG, "d", "RESUME");
    }

    public synchronized void onPause() {
        // Recorded so that onRestart can add the time spent away to mPresentationTimeDelta.
        mPauseTime = System.nanoTime();

        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }
        ContraUtils.log(TAG, "d", "PAUSE");
    }

    public void onStop() {
        ContraUtils.log(TAG, "d", "STOP");

        if (mPassThrough) {
            return;
        }

        // While the activity is stopped, the game view moves out of the holder shown on the
        // Presentation and back into the SurfaceView's own layout, so it stays attached to the
        // activity window.
        if (mGameViewHolder != null) {
            mGameViewHolder.removeView(mGameView);
            mSurfaceViewHolder.addView(mGameView);
            mGameView.requestFocus();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onRestart() {
        if (mPassThrough) {
            return;
        }

        // Example: pausing at 10 s and restarting at 13 s adds 3,000,000,000 ns, so the next
        // encoder timestamp is shifted back by 3 s.
        mPresentationTimeDelta += System.nanoTime() - mPauseTime;

        // This reverses the move done in onStop and puts the game view back under the holder shown
        // on the virtual display.
        mSurfaceViewHolder.removeView(mGameView);
        mGameViewHolder.addView(mGameView);
        mGameView.requestFocus();
    }

    public void setContentView(View view) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(view);
        } else {
            // The game view goes into mGameViewHolder, which the Presentation later shows. The
            // activity window itself holds only the SurfaceView layout and the forwarding view.
            mGameView = view;
            mSurfaceViewHolder = new FrameLayout(mGameActivity.get());
            mSurfaceView = new SurfaceView(mGameActivity.get());
            mSurfaceView.getHolder().addCallback(this);
            FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            FrameLayout frameLayout = new FrameLayout(mGameActivity.get());
            frameLayout.setLayoutParams(viewParams);
            frameLayout.addView(view);
            mGameViewHolder = frameLayout;
            // The overlay is attached to the game's frame layout only during a sync match and only
            // when the analytics status is positive.
            if (mIsSyncMatchInProgress && mGameActivity != null && mGameActivity.get() != null) {
                if (LanravoPreferences.instance().getSyncAnalyticsStatus() > 0) {
                    mSyncOverlayView = SyncOverlayView.getInstance(mGameActivity.get(), frameLayout);
                    YojimboSyncBridge.startAnalytics();
                }
            }
            mEventForwardingView = new EventForwardingView(mGameActivity.get());

            mSurfaceViewHolder.addView(mSurfaceView);
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(mSurfaceViewHolder);
            // Added after the SurfaceView layout so that it lies on top and receives touches
            // first, then forwards them to the game holder.
            mGameActivity.get().addContentView(mEventForwardingView, viewParams);
            mEventForwardingView.setScaleY(1);
            mSurfaceView.addOnLayoutChangeListener(this);
            GameUtils.gameIsReady();
        }
    }

    /**
     * A layout resource is inflated with no parent and then takes the same View path as above.
     */
    public void setContentView(int layoutResID) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(layoutResID);
        } else {
            View rootView = mGameActivity.get().getLayoutInflater().inflate(layoutResID, null);
            setContentView(rootView);
        }
    }

    public View findViewById(int id) {
        // Outside pass-through mode, setContentView must have been called first, because it
        // creates mGameViewHolder.
        return mPassThrough ? ((LanravoActivityInterface) mGameActivity.get()).findViewByIdInternal(id) : mGameViewHolder.findViewById(id);
    }

    /**
     * A single EGL core serves both the on-screen surface and the encoder surface, so the same
     * texture can be drawn into both.
     */
    private void checkEGLCore() {
        if (mEglCore == null) {
            // No shared context; surfaces must be usable for recording.
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
        // The surface height is stored before createVirtualDisplay, which overwrites it only on
        // first creation. Later calls keep the surface height, and drawFrame and resetOpengl read
        // it.
        mHeightPixels = height;

        ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);

        if (mVirtualDisplay == null) {
            ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
            // A surface wider than it is tall produces a landscape virtual display.
            createVirtualDisplay(width > height);
        }

        // The forwarding view is shifted up by the SurfaceView's top offset in the window, and the
        // game holder starts at that offset, so touch coordinates line up with the game view's
        // layout.
        int[] location = new int[2];
        mSurfaceView.getLocationInWindow(location);
        mEventForwardingView.setTranslationY(-location[1]);
        mEventForwardingView.setBottom(mEventForwardingView.getTop() + mGameViewHolder.getHeight());
        mGameViewHolder.setTop(location[1]);

        // GL setup runs on the handler thread. The Presentation is then created back on the UI
        // thread, after the virtual display and its surface are both in place.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setupOpenGL(holder.getSurface());


                mSurfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The Presentation is created only once here. resetOpengl replaces it
                        // after a rebuild.
                        if (mGamePresentation == null) {
                            mGamePresentation = new GamePresentation(mGameActivity.get(), mVirtualDisplay.getDisplay());
                            mGamePresentation.show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared at once so that frames arriving before the posted release are only latched and
        // not drawn to a surface that is going away.
        mIsDrawing = false;

        // The EGL window surface is released on the handler thread, the thread where it is made
        // current.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOutputGLSurface != null){
                    mOutputGLSurface.release();
                    mOutputGLSurface = null;
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        // The Presentation is dismissed before the views are dropped, because it shows
        // mGameViewHolder.
        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }

        mGameViewHolder = null;
        mSurfaceView = null;
        mEventForwardingView = null;

        LocalBroadcastManager.getInstance(mGameActivity.get()).unregisterReceiver(mBroadcastReceiver);

        // An active recording is ended here without the stop broadcast, so its flag is cleared
        // together with the surface.
        if (mEncoderGLSurface != null) {
            mEncoderGLSurface.release();
            mEncoderGLSurface = null;
            mIsRecording = false;
        }

        // After this, every method that reads mGameActivity needs a new getInstance call first.
        mGameActivity = null;
    }

    /**
     * Each piece is created only when missing, so repeated calls from surfaceChanged or
     * resetOpengl reuse what already exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupOpenGL(Surface surface) {
        checkEGLCore();

        if (mOutputGLSurface == null) {
            mOutputGLSurface = new WindowSurface(mEglCore, surface, false);
            mOutputGLSurface.makeCurrent();
            mIsDrawing = true;
        }

        if (mFullFrameBlit == null) {
            mFullFrameBlit = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

            mTextureId = mFullFrameBlit.createTextureObject();
            mVDSurfaceTexture = new SurfaceTexture(mTextureId);

            // The buffer uses mWidthPixels by mPhysicalHeight, which equals the virtual display
            // size right after createVirtualDisplay.
            mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
            // Frame callbacks are delivered on mHandler's thread, so onFrameAvailable and
            // drawFrame run where the EGL context is current.
            mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);

            mVDSurface = new Surface(mVDSurfaceTexture);
            if (mVirtualDisplay != null) {
                mVirtualDisplay.setSurface(mVDSurface);
            }
        }

        // A recording surface that arrived before the EGL core existed was left pending by the
        // receiver, and it is wrapped here.
        if (mRecordingSurface != null) {
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * Called from drawFrame's catch on the handler thread. It tears down the EGL core and virtual
     * display, rebuilds both for the orientation implied by the current pixel sizes, moves a
     * running recording onto the new core, and shows a new Presentation.
     */
    private void resetOpengl() {
        if (mOutputGLSurface != null) {
            mOutputGLSurface.release();
        }
        // A recording keeps its encoder Surface and gets a new EGL surface on the new core below.
        if (mEncoderGLSurface != null) {
            mEncoderGLSurface.releaseEglSurface();
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
        // Clearing these fields makes checkEGLCore and setupOpenGL build a fresh core, texture,
        // SurfaceTexture and virtual-display surface.
        mEglCore = null;
        if (mVirtualDisplay != null){
            mVirtualDisplay.release();
        }
        mVirtualDisplay = null;
        if (mVDSurface != null) {
            mVDSurface.release();
            mVDSurfaceTexture.release();
            mVDSurface = null;
        }
        mOutputGLSurface = null;
        mFullFrameBlit = null;
        // A pending recording surface that was never wrapped is dropped.
        mRecordingSurface = null;

        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
        // The new display's orientation comes from the stored sizes. mWidthPixels still holds the
        // old display width, and mHeightPixels holds the last surface height.
        createVirtualDisplay(mHeightPixels < mWidthPixels);
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        if (mEncoderGLSurface != null) {
            mEncoderGLSurface.recreate(mEglCore);
        }

        // Views are touched on the UI thread only.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                mGamePresentation = new GamePresentation(mGameActivity.get(), mVirtualDisplay.getDisplay());
                mGamePresentation.show();
                mGameView.requestFocus();
            }
        });

    }

    /**
     * Synchronized on the delegate, like onPause and the stop-recording cleanup, so those timing
     * fields and the encoder surface do not change in the middle of a frame.
     */
    @Override
    synchronized public void onFrameAvailable(SurfaceTexture st) {
        if (mIsDrawing) {
            drawFrame(st);
        } else{
            // With nothing to draw on, the frame is still latched so that the texture keeps taking
            // new frames.
            st.updateTexImage();
        }
    }

    private void drawFrame(SurfaceTexture st) {

        int viewHeight = mSurfaceView.getHeight();

        try {
            mOutputGLSurface.makeCurrent();
            st.updateTexImage();
            st.getTransformMatrix(mTempMatrix);
            // The viewport uses the virtual-display width and the current SurfaceView height.
            GLES20.glViewport(0, 0, mWidthPixels, viewHeight);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
            mOutputGLSurface.setPresentationTime(st.getTimestamp());

            if (mIsRecording) {
            }

            if (!mOutputGLSurface.swapBuffers()) {
                GlUtil.checkGlError("swapBuffers");
            }

            // Frames go to the encoder only while recording. On displays below 48 fps every frame
            // is sent, while at 60 fps only odd frame numbers (1, 3, 5…) are sent, which gives
            // about 30 frames per second.
            if (mIsRecording && (mDisplayFps < 48 || (mFrameNum & 1) != 0) && mEncoderGLSurface != null) {
                // Also draw into the recording surface; on displays of 48 fps or more only every other frame.
                mEncoderGLSurface.makeCurrent();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                // Shifting by the total paused time keeps encoder timestamps continuous across
                // onPause and onRestart.
                mEncoderGLSurface.setPresentationTime(st.getTimestamp() - mPresentationTimeDelta);
                if (!mEncoderGLSurface.swapBuffers()) {
                    GlUtil.checkGlError("swapBuffers");
                }
            }

            // Counted only after a frame succeeds. A frame that throws leaves the count unchanged
            // and goes to resetOpengl.
            mFrameNum++;
        } catch (RuntimeException e){
            resetOpengl();
        }
    }

    private static void drawExtra(long frameNum, int width, int height, int viewHeight) {
        // We "draw" with the scissor rect and clear calls.  Note this uses window coordinates.
        int val = (int) ((frameNum >> 29) % 4);

        if (val != 0) {
            GLES20.glClearColor(0.78f, 0.00f, 0.00f, 1.0f);

            int xpos = height / 2;
            int ypos = (int) (viewHeight -  1.5 * height);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(xpos, ypos, width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }

    }

    /**
     * A transparent view covering the window. It hands every input event to the game holder, which
     * is otherwise shown only on the virtual display.
     */
    private class EventForwardingView extends View {
        public EventForwardingView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            DisplayManager displayManager = (DisplayManager) mGameActivity.get().getSystemService(Context.DISPLAY_SERVICE);
            Display primaryDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

            ContraUtils.log("REPLAY", "i", "dispatchTouchEvent: display orientation: " + primaryDisplay.getRotation());

            DisplayMetrics displayMetrics = new DisplayMetrics();
            primaryDisplay.getRealMetrics(displayMetrics);

            ContraUtils.log("REPLAY", "i", "dispatchTouchEvent: DisplayMetrics: " + displayMetrics.toString());
            ContraUtils.log("REPLAY", "i", "Touch before transform: " + ev.toString());
            // The event is scaled in place from raw touch units to virtual-display pixels using
            // the matrix built in createVirtualDisplay.
            ev.transform(mEventMatrix);
            ContraUtils.log("REPLAY", "i", "Touch after transform: " + ev.toString());

            return mGameViewHolder.dispatchTouchEvent(ev);
        }

        /**
         * Events other than touch are forwarded unchanged, with no coordinate transform.
         */
        @Override
        public boolean dispatchDragEvent(DragEvent event) {
            return mGameViewHolder.dispatchDragEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mGameViewHolder.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEventPreIme(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent ev) {
            return mGameViewHolder.dispatchTrackballEvent(ev);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchUnhandledMove(android.view.View focused, int direction) {
            return mGameViewHolder.dispatchUnhandledMove(focused, direction);
        }
    }

    /**
     * Shows the game holder on the virtual display. Key events go back to the activity, so the
     * game's own key handling still runs.
     */
    private class GamePresentation extends Presentation {
        public GamePresentation(Context context, Display primaryDisplay) {
            super(context, primaryDisplay);
        }

        @Override
        public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
            mGameActivity.get().dispatchKeyEvent(event);
            // Returning true marks each key event as handled, so the dialog's default handling
            // never runs.
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            mGameActivity.get().onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            mGameActivity.get().onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            // A view can have only one parent. When resetOpengl creates a new Presentation, the
            // holder is first removed from the old one.
            ViewParent viewParent = mGameViewHolder.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(mGameViewHolder);
            }

            setContentView(mGameViewHolder);
            // The holder's bounds are set to the SurfaceView's size so that the game matches the
            // area the frames are drawn into.
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());
            // Not cancelable, so the back key cannot dismiss the dialog and take the game off the
            // virtual display.
            setCancelable(false);
        }
    }

    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                // The work runs on the handler thread, where the EGL core lives and the encoder
                // surface is created.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRecordingSurface = intent.getParcelableExtra("surface");
                            Point videoSize = intent.getParcelableExtra("surface_size");
                            // The video height follows the SurfaceView's aspect ratio. For a
                            // 720-pixel width and a 1080x2340 view, 720 × 2340 / 1080 = 1560, then
                            // 1560 / 16 = 97.5 rounds to 98, giving 1568.
                            videoSize.y = (int) ((double) videoSize.x * mSurfaceView.getHeight() / mSurfaceView.getWidth());
                            //make video size a multiple of 16
                            videoSize.y = (int) (Math.round(videoSize.y / 16.0) * 16);
                            mVideoWidth = videoSize.x;
                            mVideoHeight = videoSize.y;

                            // Without an EGL core the surface stays in mRecordingSurface until
                            // setupOpenGL wraps it.
                            if (mEglCore != null) {
                                mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
                                mRecordingSurface = null;
                                mIsRecording = true;
                            }
                        } catch (RuntimeException e) {
                            ContraUtils.log(TAG, "e", e, "starting a replay recording");
                        }
                    }
                });
            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                // The flag is cleared at once on the receiver's thread so drawFrame stops
                // encoding. The surface release and timing reset are posted to the GL thread.
                if (mIsRecording) {
                    mIsRecording = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (GameActivityDelegate.this) {
                                mPauseTime = 0;
                                mPresentationTimeDelta = 0;
                                if (mEncoderGLSurface != null) {
                                    mEncoderGLSurface.release();
                                }
                                mEncoderGLSurface = null;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the three landscape constants listed count as landscape. Any other requested
     * orientation, and a missing activity, report portrait.
     */
    private boolean isPortrait(){
        if (mGameActivity == null || mGameActivity.get() == null) return true;
        final int requestedOrientation = mGameActivity.get().getRequestedOrientation();
        switch (requestedOrientation){
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Static access for code without the instance. It reports portrait when no instance exists
     * yet.
     */
    static boolean isPortraitOrientation(){
        if (sInstance != null){
            return sInstance.isPortrait();
        }
        return true;
    }
}
