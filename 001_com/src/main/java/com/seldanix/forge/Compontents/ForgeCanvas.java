/*
 * Hosts an OpenGL ES 2 view inside a FrameLayout and acts as that view's renderer, driving a
 * native runtime through NativeBridge. The view is either a GLTextureView subclass or a
 * GLSurfaceView, chosen by the config's viewMode. attach must run first: it copies the config,
 * builds the GL view and creates the native handles, and any task given earlier to runWhenReady
 * runs only then, which also opens the path for JS events. Main-thread setters record state
 * (render settings, auth props, pixel reads, reshow requests) and call requestRender. onDrawFrame
 * on the GL thread consumes each pending item once, draws natively and paces frames. stateLock
 * guards readiness and the handles, glThreadLock keeps drawing apart from release and network
 * updates, and a counter cancels outdated GL view removals.
 */
package com.seldanix.forge.Compontents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.seldanix.forge.Base.CalledByNative;
import com.seldanix.forge.Base.GLTextureView;
import com.seldanix.forge.Base.TouchEventHandler;
import com.seldanix.forge.NativeBridge.HandleBridge;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSIMessageSubject;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.ImeAdapter;
import jsv.layout.PreDecodeManager;
import jsv.layout.TextInputType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by createGLView as the renderer of whichever GL view it builds, so onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame are invoked by that view.
 */
public class ForgeCanvas extends FrameLayout implements GLTextureView.Renderer {
  private static final String TAG = "ForgeCanvas";

  /**
   * Shared by all instances and read without a null check by scheduleDispose, cancelPendingHide,
   * updateImeAdapter and onDrawFrame, so setMainThreadHandler must run before any of these.
   */
  private static Handler mainThreadHandler;

  private Context mContext;
  private TextureRenderView ui_TextrureView;
  private GLSurfaceView ui_SurfaceView;
  /**
   * Both handles stay 0 until attach creates them, and release sets them back to 0; the native
   * calls that check for a handle test it against 0.
   */
  private long mFrtNativeHandle;
  private long mCanvasNativeHandle;
  private int mDisplayFps;
  private int mViewMode;
  private VSyncTimeProvider frameClock;
  private boolean mRenderStopped;
  private boolean mDetached;
  private boolean mDestroyed;
  /**
   * Held for a whole frame in onDrawFrame, and by release and updateNetStatus, so those never
   * overlap a draw.
   */
  private final Object glThreadLock;
  /**
   * Guards mReadyForJs, pendingRender and mCanvasNativeHandle between attach, runWhenReady and the
   * JS emitters.
   */
  private final Object stateLock;
  /**
   * Set by requestScreenReshow; the next drawn frame sends a hidden-then-shown pair to native and
   * clears it.
   */
  private boolean mReattachScreenPending;
  /**
   * One-shot request from setPixelCallback, cleared together with the processor once the pixels
   * are delivered.
   */
  private boolean mPixelReadPending;
  private PixelReader mPixelReadProcessor;
  private SharedViewEventPump mSharedViewPump;
  private View mGlView;
  /**
   * Task saved by runWhenReady before attach; attach runs it once and clears it.
   */
  private Runnable pendingRender;
  /**
   * Marks a JscRender notification asked for before JS was ready; flushDeferredRender sends it
   * once readiness is set.
   */
  private boolean imeDirty;

  private TouchEventHandler mEventsHandler;
  private ImeView mImeView;
  private String mRelativePath;
  private CanvasConfig mConfig;
  private int mVisibilityValue;
  private boolean mPaused;
  private boolean mReadyForJs;
  private boolean mEnableDebugLog;
  private Map<String, VisibilityListener> mListeners;
  private DrawListener mDrawListener;
  private JSIMessageSubject mJsiSubject;

  private GlInfo mGlInfo;
  /**
   * Changed by the setters and onSurfaceChanged; while renderStateDirty is true, the next drawn
   * frame sends it to native as JSON.
   */
  RenderState renderState;
  boolean renderStateDirty;

  private int mSurfaceWidth;
  private int mSurfaceHeight;
  /**
   * Bumped each time createGLView builds a view; onDrawFrame compares it with
   * mLastDispatchedContextToken and tells native when they differ.
   */
  private int mGlContextToken;
  private int mLastDispatchedContextToken;

  /**
   * Set by requestRender and cleared at the start of each frame, so after drawing it shows whether
   * a new frame was asked for during the draw.
   */
  private boolean sFrameRequested;
  private int mDelayedRenderRetry;
  /**
   * -1000 is a sentinel meaning the GL thread priority has not been sampled yet.
   */
  private int mDrawThreadPriority;
  private boolean mDelayedRenderScheduled;
  private Runnable mDelayedRenderRunnable;

  /**
   * Pending component auth values from setCompAuth; the next drawn frame sends them and nulls all
   * three.
   */
  private Object[] mAuthPropNames;
  private String mAuthPropValueKey;
  private int[] mAuthPropValues;

  // pending GL view removal; mHideAttempt invalidates outdated tasks
  private Runnable mPendingHideRunnable;
  private int mHideAttempt;

  // system status
  private int mLifecycleState;

  // fps control
  private boolean mFpsAutoLimit;
  /**
   * Frame policy flags are atomic because the main thread writes them while the GL thread reads
   * them in onDrawFrame.
   */
  private AtomicBoolean mFpsEnabled;
  private AtomicBoolean mFpsSuspended;
  private int mFpsTarget;
  private int mFrameIntervalMs;
  /**
   * While true, the policy interval is skipped so frames run unthrottled; mFrameHoldRelease clears
   * it after mFrameHoldMs.
   */
  private AtomicBoolean mFrameHold;
  private Runnable mFrameHoldRelease;
  private Handler mHandler;

  private long mLastFrameTimeMs;
  private int mFrameHoldMs;
  /**
   * The GL thread waits on this monitor between frames and boostFrameRate notifies it to cut the
   * wait short.
   */
  private final Object mFrameLock;

  public ForgeCanvas(Context context) {
    this(context, null);
  }

  public ForgeCanvas(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mPixelReadPending = false;
    this.mReattachScreenPending = false;
    this.mPixelReadProcessor = null;
    this.mGlView = null;
    this.ui_TextrureView = null;
    this.ui_SurfaceView = null;
    this.pendingRender = null;
    this.stateLock = new Object();
    this.imeDirty = false;
    this.mEventsHandler = null;
    this.frameClock = null;
    this.mImeView = null;
    this.mRenderStopped = false;
    this.mDetached = false;
    this.mDestroyed = false;
    this.glThreadLock = new Object();
    this.sFrameRequested = false;
    // Number of follow-up frames onDrawFrame requests on its own after the last explicit request.
    this.mDelayedRenderRetry = 3;
    this.mDrawThreadPriority = -1000;
    this.mDelayedRenderScheduled = false;
    this.mDelayedRenderRunnable = null;
    this.mAuthPropNames = null;
    this.mAuthPropValueKey = null;
    this.mAuthPropValues = null;
    this.mGlInfo = new GlInfo();
    this.renderState = new RenderState();
    this.renderStateDirty = false;
    this.mListeners = new HashMap<>();
    this.mPaused = false;
    this.mFrtNativeHandle = 0L;
    this.mCanvasNativeHandle = 0L;
    this.mGlContextToken = 0;
    this.mLastDispatchedContextToken = 0;
    this.mReadyForJs = false;
    this.mDrawListener = null;
    this.mJsiSubject = null;
    this.mSurfaceWidth = 0;
    this.mSurfaceHeight = 0;
    // Default base path, used until setSourceUrl accepts a file or http(s) URL.
    this.mRelativePath = "/data/local/tmp";
    this.mPendingHideRunnable = null;
    this.mHideAttempt = 1;
    this.mLifecycleState = 1;
    this.mFrameIntervalMs = 0;
    this.mLastFrameTimeMs = 0L;
    this.mDisplayFps = 0;
    this.mViewMode = 0;
    this.mEnableDebugLog = false;
    this.mVisibilityValue = 0;
    this.mFpsAutoLimit = false;
    this.mFpsEnabled = new AtomicBoolean(false);
    this.mFpsSuspended = new AtomicBoolean(false);
    // Policy target used only after setFpsPolicy enables it with a positive value.
    this.mFpsTarget = 5;
    this.mFrameHold = new AtomicBoolean(false);
    this.mFrameHoldRelease = () -> mFrameHold.set(false);
    this.mHandler = new Handler(Looper.getMainLooper());
    this.mFrameHoldMs = 5000;
    this.mFrameLock = new Object();
    this.mContext = context;
    this.mSharedViewPump = new SharedViewEventPump();
    // Fired on the main thread after the 5 s delay onDrawFrame schedules; it clears the scheduled
    // flag first so a later frame can schedule it again.
    this.mDelayedRenderRunnable = () -> {
      Log.d(TAG, "ForgeCanvas: Delay render task fired");
      mDelayedRenderScheduled = false;
      requestRender();
    };
  }

  public void setEnableDebugLog(boolean value) {
    mEnableDebugLog = value;
  }

  public boolean getEnableDebugLog() {
    return this.mEnableDebugLog;
  }

  /**
   * Returns 0 and logs an error until the first onDrawFrame records the GL thread's priority.
   */
  public int getDrawThreadPriority() {
    int priority = mDrawThreadPriority;
    if (priority == -1000) {
      Log.e(TAG, "Error: getDrawThreadPriority failed");
      priority = 0;
    }
    return priority;
  }

  public long getFrtNativeHandle() {
    return this.mFrtNativeHandle;
  }

  /**
   * Only a param of "key" cancels the touch handler; callStr is not read and the result is always
   * true.
   */
  public boolean handleJsCall(String callStr, String param) {
    if (param.equals("key")) {
      TouchEventHandler eventsHandler = this.mEventsHandler;
      if (eventsHandler != null) {
        eventsHandler.cancel();
      }
    }
    return true;
  }

  /**
   * Events sent before attach or runWhenReady has set mReadyForJs are logged with a stack trace
   * and dropped, not queued.
   */
  public void emitEvent(String eventType, String jsonString) {
    synchronized (this.stateLock) {
      if (!this.mReadyForJs) {
        Log.e(TAG, "emitEventToJs before ready from:", new RuntimeException("read stack"));
        return;
      }
      this.mJsiSubject.dispatchNotify(false, eventType, jsonString);
    }
  }

  public boolean isAbsoluteRelativePath() {
    return this.mRelativePath.startsWith("/");
  }

  public String getRelativePath() {
    return this.mRelativePath;
  }

  public void setSourceUrl(String url) {
    if (url == null || url.isEmpty()) {
      Log.e(TAG, "notifyJsSourcePath ERROR: home path is invalid!");
      return;
    }
    if (url.startsWith("file://")) {
      String localPath = url.replace("file://", "");
      this.mRelativePath = localPath.substring(0, localPath.lastIndexOf("/"));
    } else if (url.startsWith("http://") || url.startsWith("https://")) {
      String cleanedUrl = url;
      int queryIndex = cleanedUrl.lastIndexOf("?");
      // A "?" or "#" at index 0 is not treated as a query or fragment, because the check requires
      // an index above 0.
      if (queryIndex > 0) {
        cleanedUrl = cleanedUrl.substring(0, queryIndex);
      }
      int fragmentIndex = cleanedUrl.lastIndexOf("#");
      if (fragmentIndex > 0) {
        cleanedUrl = cleanedUrl.substring(0, fragmentIndex);
      }
      this.mRelativePath = cleanedUrl.substring(0, cleanedUrl.lastIndexOf("/"));
    } else {
      Log.e(TAG, "Unknown schema url=" + url);
    }
  }

  /**
   * Sends the failure to JS as an onImageLoadError JSON; a failure while building the JSON is only
   * logged.
   */
  public void reportImageLoadError(String imageUrl, int errorCode, int errorType) {
    try {
      JSONObject infoJson = new JSONObject();
      infoJson.put("url", imageUrl);
      infoJson.put("errorCode", errorCode);
      infoJson.put("detailCode", errorType);

      mJsiSubject.dispatchNotify(false, "onImageLoadError", infoJson.toString());
    } catch (Exception e) {
      Log.e(TAG, "onGlobalImageLoadError: create info json failed.");
    }
  }

  /**
   * Snaps the display refresh rate to 60 or 50, for example 90 Hz gives 60 and 48 Hz gives 50. It
   * returns 60 when the config has no activity.
   */
  private int getDisplayFps() {
    Activity activity = mConfig.activity;
    if (activity != null) {
      float fpsFloat = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
      if (fpsFloat > 50.0f) {
        fpsFloat = 60;
      } else {
        fpsFloat = 50;
      }
      return (int) fpsFloat;
    }
    return 60;

  }

  private void createGLView() {
    // Keeps the token in 1..8388607 (8388607 wraps to 1). It never equals 0, the initial
    // last-dispatched value, so the first frame of every new view sends its token.
    mGlContextToken = (mGlContextToken % 8388607) + 1;
    GLSurfaceView.EGLConfigChooser eglConfigChooserMSAA;
    if (mConfig.viewMode == 0) {
      Log.d(TAG, "ViewMode = TextureView");
      ui_TextrureView = new TextureRenderView(mContext);
      ui_TextrureView.setEGLContextClientVersion(2);
      // The MSAA chooser is used only when the config enables it; otherwise the fixed RGBA 8-bit,
      // 16-bit depth, 8-bit stencil request applies.
      eglConfigChooserMSAA = mConfig.msaaEnabled ? getMsaaConfigChooser() : null;
      if (eglConfigChooserMSAA != null) {
        ui_TextrureView.setEGLConfigChooser(eglConfigChooserMSAA);
      } else {
        ui_TextrureView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
      }

      ui_TextrureView.setRenderer(this);
      // In this mode frames are drawn only on requestRender, which is why every setter that must
      // show a change calls it.
      ui_TextrureView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      // Non-opaque, so content behind the canvas shows through transparent pixels.
      ui_TextrureView.setOpaque(false);
      mGlView = ui_TextrureView;
    } else {
      Log.d(TAG, "ViewMode = SurfaceView");
      ui_SurfaceView = new GLSurfaceView(mContext);
      ui_SurfaceView.setEGLContextClientVersion(2);
      eglConfigChooserMSAA = mConfig.msaaEnabled ? getMsaaConfigChooser() : null;
      if (eglConfigChooserMSAA != null) {
        ui_SurfaceView.setEGLConfigChooser(eglConfigChooserMSAA);
      } else {
        ui_SurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
      }

      // Translucent pixel format with media-overlay Z order makes the surface blend above other
      // surfaces but below the window's top layer.
      ui_SurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
      ui_SurfaceView.setZOrderOnTop(false);
      ui_SurfaceView.setZOrderMediaOverlay(true);
      ui_SurfaceView.setRenderer(this);
      ui_SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      mGlView = ui_SurfaceView;
    }
    int visibility = this.mConfig.visibility;
    // Only a non-zero (non-VISIBLE) config value is applied, through setVisibilityValue, which
    // skips values equal to the last one stored.
    if (visibility != 0) {
      setVisibilityValue(visibility);
    }
    // A fixed buffer size is set only when both dimensions are non-zero; otherwise the surface
    // follows the view size.
    if (this.mConfig.surfaceWidth != 0 && this.mConfig.surfaceHeight != 0) {
      Log.d(TAG, "apply fixSize mSurfaceWidth=" + this.mConfig.surfaceWidth + " mSurfaceHeight=" + this.mConfig.surfaceHeight);
      if (this.mConfig.viewMode == 0) {
        ui_TextrureView.setSurfaceSize(this.mConfig.surfaceWidth, this.mConfig.surfaceHeight);
      } else {
        ui_SurfaceView.getHolder().setFixedSize(this.mConfig.surfaceWidth, this.mConfig.surfaceHeight);
      }
    }
    // -1 is MATCH_PARENT for both dimensions, so the GL view fills the canvas.
    addView(this.mGlView, new FrameLayout.LayoutParams(-1, -1));
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /**
   * Asks EGL for the first config matching a fixed attribute list; it logs and returns null when
   * nothing matches.
   */
  private GLSurfaceView.EGLConfigChooser getMsaaConfigChooser() {
    return (egl, display) -> {
      int[] attribs = new int[]{12329, 0, 12352, 4, 12351, 12430, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 16, 12326, 8, 12338, 1, 12337, 4, 12344};
      EGLConfig[] configs = new EGLConfig[1];
      int[] numConfigs = new int[1];
      egl.eglChooseConfig(display, attribs, configs, 1, numConfigs);
      if (numConfigs[0] == 0) {
        Log.e(TAG, "Error: Get EGL config failed");
        return null;
      }
      return configs[0];
    };
  }

  /**
   * Settings that attach copies, so later changes to the caller's instance do not reach a canvas
   * that is already attached.
   */
  public static class CanvasConfig {
    public int viewMode;
    public int visibility;
    public Activity activity;
    public DownloadManagerProxy downloadManager;
    public CanvasAttach canvasAttach;
    public PreDecodeManager preDecodeManager;
    public boolean msaaEnabled = false;

    public int surfaceWidth = 0;
    public int surfaceHeight = 0;

    /**
     * Copies every field by value; the activity, managers and canvasAttach references are shared,
     * not cloned.
     */
    public CanvasConfig copy() {
      CanvasConfig canvasConfig = new CanvasConfig();
      canvasConfig.viewMode = this.viewMode;
      canvasConfig.msaaEnabled = this.msaaEnabled;
      canvasConfig.visibility = this.visibility;
      canvasConfig.activity = this.activity;
      canvasConfig.downloadManager = this.downloadManager;
      canvasConfig.canvasAttach = this.canvasAttach;
      canvasConfig.surfaceWidth = this.surfaceWidth;
      canvasConfig.surfaceHeight = this.surfaceHeight;
      canvasConfig.preDecodeManager = this.preDecodeManager;
      return canvasConfig;
    }
  }


  public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
  }

  public interface DrawListener {
    void onDrawn();
  }

  private class RenderState {
    int limitFps = 0;
    boolean fpsDisp = false;
    int width = 0;
    int height = 0;

    /**
     * Returns null when building the JSON fails, and onDrawFrame then skips the native update but
     * still clears the dirty flag.
     */
    String toJson() {
      String renderStateContent = null;
      try {
        JSONObject renderStateJson = new JSONObject();
        renderStateJson.put("limitFps", this.limitFps);
        renderStateJson.put("fpsDisp", this.fpsDisp);
        renderStateJson.put("width", this.width);
        renderStateJson.put("height", this.height);
        return renderStateJson.toString();
      } catch (JSONException ex) {
        Log.e(ForgeCanvas.TAG, "Json error:", ex);
      }
      return renderStateContent;
    }
  }

  public class GlInfo {
    /**
     * Default until the first dirty frame reads GL_MAX_TEXTURE_SIZE from the live context.
     */
    public int maxTextureSize = 2048;

    public GlInfo() {
    }
  }

  /**
   * TextureView-based GL view that can keep its SurfaceTexture while off screen and scale a
   * fixed-size buffer to the view's size.
   */
  private class TextureRenderView extends GLTextureView {
    private SurfaceTexture mSavedTexture = null;
    private int mFixedWidth = 0;
    private int mFixedHeight = 0;

    public TextureRenderView(Context context) {
      super(context);
    }

    /**
     * Stored only; onMeasure applies it on the next measure pass.
     */
    public void setSurfaceSize(int width, int height) {
      mFixedWidth = width;
      mFixedHeight = height;
    }

    @Override
    protected void onScreenHidden() {
      // Forwards to the owning canvas, which reports the hidden state to native.
      Log.d(TAG, "CustomGLTextureView.onScreenHidden");
      ((ForgeCanvas) mRenderer).onScreenHidden();
    }

    @Override
    public void onTextureViewClosed() {
      Log.d(TAG, "onTextureViewClosed");
    }

    public void onStart() {
      Log.d(TAG, "CustomGLTextureView.onStart() restore surface");
      // A texture kept by onSurfaceTextureDestroyed is restored once and then forgotten.
      SurfaceTexture savedTexture = mSavedTexture;
      if (savedTexture != null) {
        restoreSurface(savedTexture);
        mSavedTexture = null;
      }
    }

    public void onStop() {
      // Queued onto the GL thread so the hidden notice is ordered with frames already queued.
      queueEvent(() -> onScreenHidden());
      Log.d(TAG, "onStop done");
    }

    @Override
    protected void onDetachedFromWindow() {
      Log.d(TAG, "CustomGLTextureView.onDetachedFromWindow saved texture set to null");
      // Drops the kept texture so onStart cannot restore it after a detach.
      mSavedTexture = null;
      super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      int height = View.MeasureSpec.getSize(heightMeasureSpec);
      // With a fixed size the view measures at that size and a matrix scales it to the space
      // offered. For 1080x1920 offered and 540x960 fixed the scale is 2.0 on both axes.
      if (mFixedWidth != 0 && mFixedHeight != 0) {
        // scale the fixed-size surface to fill the measured area
        Matrix matrix = new Matrix();
        matrix.setScale((float) ((double) width / (double) mFixedWidth), (float) ((double) height / (double) mFixedHeight));
        setTransform(matrix);
        setMeasuredDimension(mFixedWidth, mFixedHeight);
      } else {
        setMeasuredDimension(width, height);
      }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      super.onSurfaceTextureAvailable(texture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      // Kept before super runs so onStart can restore it. A false result (texture still kept)
      // tells TextureView not to release it, as the TextureView contract defines.
      mSavedTexture = texture;
      super.onSurfaceTextureDestroyed(texture);
      Log.d(TAG, "CustomGLTextureView.onSurfaceTextureDestroyed texture=" + mSavedTexture);
      return mSavedTexture == null;
    }
  }

  @CalledByNative
  public static int getForgeVerCode() {
    Log.d(TAG, "getForgeVerCode version=1659");
    return Integer.parseInt("1659");
  }

  public static void setMainThreadHandler(Handler mainHandler) {
    mainThreadHandler = mainHandler;
  }

  public static Handler getMainThreadHandler() {
    return mainThreadHandler;
  }

  /**
   * The native call is skipped without a runtime, but a frame is still requested.
   */
  public void setAuthCorner(int corner) {
    if (mFrtNativeHandle != 0L) {
      NativeBridge.NativeForgeRTShowAuthCorner(mFrtNativeHandle, corner);
    }

    requestRender();
  }

  /**
   * Only a real change marks the render state dirty; a frame is requested either way.
   */
  public void setFpsDisplay(boolean enabled) {
    if (renderState.fpsDisp != enabled) {
      renderState.fpsDisp = enabled;
      renderStateDirty = true;
    }

    requestRender();
  }

  /**
   * Removes the GL view now or after delayMs. The task captures the current attempt number, for
   * example 4. If reattachView or restoreGlView runs first, cancelPendingHide raises it to 5 and
   * unposts the task, so a copy already running does nothing.
   */
  public void scheduleDispose(long delayMs, boolean releaseRuntime) {
    cancelPendingHide();
    // releaseRuntime reaches disposeView as isDestroy, which then only acts while the activity is
    // stopped.
    int attempt = mHideAttempt;
    Runnable hideTask = () -> {
      if (attempt == mHideAttempt) {
        disposeView(releaseRuntime);
      }
    };
    mPendingHideRunnable = hideTask;
    if (delayMs > 0L) {
      mainThreadHandler.postDelayed(hideTask, delayMs);
    } else {
      hideTask.run();
    }
  }

  /**
   * Cancels any pending removal and rebuilds the GL view only if it was removed.
   */
  public void reattachView() {
    cancelPendingHide();
    if (mGlView == null) {
      restoreGlView();
    }
  }

  /**
   * The pixels are read on the next drawn frame, after native drawing and any cover clear, and the
   * processor is called once on the GL thread.
   */
  public void setPixelCallback(PixelReader processor) {
    mPixelReadPending = true;
    mPixelReadProcessor = processor;
    requestRender();
  }

  /**
   * Stores a minimum frame interval: 30 gives 33 ms, and 0 turns it off. Resetting the last frame
   * time lets the first frame after a change go without waiting. No frame is requested here.
   */
  public void setFpsLimit(int value) {
    if (value == 0) {
      mFrameIntervalMs = 0;
    } else {
      mFrameIntervalMs = 1000 / value;
      mLastFrameTimeMs = 0L;
    }

    if (renderState.limitFps != value) {
      renderState.limitFps = value;
      renderStateDirty = true;
    }
  }

  public void setFpsPolicy(int hintFps, int boostMs) {
    // A hint of 0 or less disables the policy, so onDrawFrame never divides by the zero target.
    if (hintFps <= 0) {
      mFpsEnabled.set(false);
      mFpsTarget = 0;
    } else {
      mFpsEnabled.set(true);
      mFpsTarget = hintFps;
    }
    mFrameHoldMs = boostMs;
  }

  public void setFpsSuspended(boolean suspended) {
    mFpsSuspended.set(suspended);
  }

  /**
   * Does nothing unless the policy is on and not suspended. Each call restarts the hold window, so
   * repeated boosts keep frames unthrottled until mFrameHoldMs after the last one.
   */
  public void boostFrameRate() {
    if (mFpsEnabled.get() && !mFpsSuspended.get()) {
      mFrameHold.set(true);
      // wake the draw thread if it is waiting for the next frame slot
      synchronized (mFrameLock) {
        mFrameLock.notify();
      }
      mHandler.removeCallbacks(mFrameHoldRelease);
      mHandler.postDelayed(mFrameHoldRelease, mFrameHoldMs);
    }
  }

  /**
   * Skips the call when the value equals the stored one.
   */
  public void setVisibilityValue(int visibility) {
    if (visibility != mVisibilityValue) {
      mVisibilityValue = visibility;
      applyVisibility(visibility);
    }
  }

  /**
   * Uses the TextureView when one exists, else the SurfaceView, so a GL view must already have
   * been created.
   */
  private void applyVisibility(int visibility) {
    if (ui_TextrureView != null) {
      ui_TextrureView.setVisibility(visibility);
    } else {
      ui_SurfaceView.setVisibility(visibility);
    }
  }

  private void markGlViewStatus(boolean status) {
    if (this.mFrtNativeHandle != 0L) {
      NativeBridge.NativeMarkGLViewStatus(this.mFrtNativeHandle, status);
    }

  }

  /**
   * Removes the GL view and reports it as gone to native first. With isDestroy it acts only while
   * mLifecycleState is 2 (stopped), set by onStop and reset by onStart.
   */
  private void disposeView(boolean isDestroy) {
    if (isDestroy && mLifecycleState != 2) {
      Log.d(TAG, "dispose removeGL for Activity not in stop");
      return;
    }
    if (mGlView != null) {
      Log.d(TAG, "do removeGLView");
      markGlViewStatus(false);
      this.removeView(mGlView);
      mGlView = null;
    } else {
      Log.e(TAG, "already removed");
    }
  }

  private void cancelPendingHide() {
    // Bumping the counter makes any hide task already posted or running see a stale attempt and do
    // nothing.
    mHideAttempt++;
    Runnable pending = mPendingHideRunnable;
    if (pending != null) {
      mainThreadHandler.removeCallbacks(pending);
      mPendingHideRunnable = null;
    }
  }

  /**
   * The new view carries a new context token, which onDrawFrame sends to native on its first
   * frame.
   */
  public void restoreGlView() {
    cancelPendingHide();
    if (mGlView == null) {
      Log.d(TAG, "do restoreGLView");
      createGLView();
      markGlViewStatus(true);
    } else {
      Log.e(TAG, "already appended");
    }
  }

  /**
   * Sends the JscRender notification that flushRenderReady deferred while JS was not ready.
   */
  private void flushDeferredRender() {
    if (imeDirty) {
      mJsiSubject.dispatchNotify(false, "JscRender", "");
      imeDirty = false;
    }
  }

  /**
   * Called from onDrawFrame on the GL thread; before readiness it only sets imeDirty, so one
   * notification is sent later however many frames asked.
   */
  public void flushRenderReady() {
    synchronized (this.stateLock) {
      if (!this.mReadyForJs) {
        imeDirty = true;
        return;
      }
      this.mJsiSubject.dispatchNotify(false, "JscRender", "");
    }
  }

  /**
   * The reshow itself runs in the next drawn frame, on the GL thread.
   */
  public void requestScreenReshow() {
    mReattachScreenPending = true;
    requestRender();
  }

  public void setListener(DrawListener listener) {
    mDrawListener = listener;
  }

  /**
   * Sent on the next drawn frame; no frame is requested here, so it waits for the next render.
   */
  public void setCompAuth(String[] propNames, String valueKey, int[] values) {
    this.mAuthPropNames = propNames;
    this.mAuthPropValueKey = valueKey;
    this.mAuthPropValues = values;
  }

  /**
   * Sends the bundle's NetType string and Connected flag (as 1 or 0) under glThreadLock, so it
   * cannot run during a frame or after release has cleared the handle.
   */
  public void updateNetStatus(Bundle bundle) {
    synchronized (this.glThreadLock) {
      if (this.mFrtNativeHandle != 0L) {
        NativeBridge.NativeUpdateNetStatus(this.mFrtNativeHandle, bundle.getString("NetType"),
            bundle.getBoolean("Connected") ? 1 : 0);
      }
    }
  }

  public void updateImeAdapter(int nativeViewId, int imeState, int inputType, String text, int selectionStart,
      int selectionEnd, int compositionStart, int compositionEnd, boolean editable, boolean password,
      ImeAdapter.ImeCallback callback) {
    // Runs on the main thread because it adds and removes child views and moves focus.
    getMainThreadHandler().post(() -> {
      try {
        // A request to hide input for some other native view is ignored, so it cannot remove the
        // editor that is active.
        if (imeState == TextInputType.NONE && mImeView != null && mImeView.attachId != nativeViewId) {
          Log.d("ImeView", "removeView mImeView.attachId\uff1a" + mImeView.attachId + ", nativeViewId:" + nativeViewId);
          return;
        }
        // Switching to a different native view replaces the editor so only one ImeView exists at a
        // time.
        if (mImeView != null && mImeView.attachId != nativeViewId) {
          removeView(mImeView);
          Log.d("ImeView", "removeView nativeViewId:" + nativeViewId);
          mImeView = null;
        }
        if (mImeView == null) {
          mImeView = new ImeView(mContext, nativeViewId);
          Log.d("ImeView", "addView nativeViewId:" + nativeViewId);
          addView(mImeView);
        }
        if (imeState != TextInputType.NONE) {
          mImeView.requestFocus();
        }
        mImeView.updateImeState(nativeViewId, imeState, inputType, text, selectionStart, selectionEnd, compositionStart,
            compositionEnd, editable, password, callback);
        // Hiding input removes the editor and gives focus back to the parent view.
        if (imeState == TextInputType.NONE) {
          removeView(mImeView);
          Log.d("ImeView", "removeView2 nativeViewId:" + nativeViewId);
          mImeView = null;
          if (getParent() != null) {
            ((View) getParent()).requestFocus();
          }
        }
      } catch (Exception ex) {
        Log.e(TAG, "error ", ex);
      } finally {
        Log.d(TAG, "ContentViewCore.updateImeAdapter");
      }
    });
  }

  @Override
  protected void onDetachedFromWindow() {
    Log.d(TAG, "onDetachedFromWindow()");
    // Once set, onDrawFrame draws nothing.
    mDetached = true;
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    TouchEventHandler eventsHandler = mEventsHandler;
    if (eventsHandler != null) {
      eventsHandler.onTouchEvent(event);
    }
    return true;
  }

  @Override
  public boolean onHoverEvent(MotionEvent event) {
    TouchEventHandler eventsHandler = mEventsHandler;
    if (eventsHandler != null) {
      eventsHandler.onHoverEvent(event);
    }
    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.d(TAG, "Found size changed to w=" + w + " h=" + h);
    super.onSizeChanged(w, h, oldw, oldh);
    // Requests a frame only when the size really changed.
    if (w != oldw || h != oldh) {
      requestRender();
    }
  }

  public void onPause() {
    // When auto-limiting and logically visible, the GL view is made INVISIBLE (4) while paused,
    // and the stored value stays unchanged.
    if (mFpsAutoLimit && mVisibilityValue == 0) {
      applyVisibility(4);
    }
    // On API 28 and above the pause is also reported to native as a hidden screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      this.onScreenHidden();
    }
  }

  public void onResume() {
    if (mFpsAutoLimit && mVisibilityValue == 0) {
      applyVisibility(0);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      this.onScreenShow();
    }
    // Cancels a pending removal and rebuilds the GL view if it was removed while in the
    // background.
    reattachView();
  }

  public void onStart() {
    // State 1 blocks disposeView calls made with isDestroy.
    mLifecycleState = 1;
    if (mFpsAutoLimit && mVisibilityValue == 0) {
      applyVisibility(0);
    }
    TextureRenderView textureView = ui_TextrureView;
    if (textureView != null) {
      textureView.onStart();
    }
    requestRender();
  }

  public void onStop() {
    // State 2 lets a scheduleDispose with releaseRuntime true actually remove the view.
    mLifecycleState = 2;
    TextureRenderView textureView = ui_TextrureView;
    if (textureView != null) {
      textureView.onStop();
    }
  }

  public void onScreenHidden() {
    // Passes the handle as stored, which is 0 before attach or after release.
    NativeBridge.NativeForgeRTOnScreenHidden(mFrtNativeHandle);
  }

  public void onScreenShow() {
    NativeBridge.NativeForgeRTOnScreenShow(mFrtNativeHandle);
  }

  public DownloadManagerProxy getDownloadManager() {
    return this.mConfig.downloadManager;
  }

  public PreDecodeManager getPreDecodeManager() {
    return this.mConfig.preDecodeManager;
  }

  public void setPaused(boolean paused) {
    // Listeners hear only real changes and receive the paused value itself.
    if (this.mPaused != paused) {
      this.mPaused = paused;
      if (this.mListeners != null) {
        for (VisibilityListener listener : this.mListeners.values()) {
          listener.onVisibilityChanged(paused);
        }
      }
    }
  }

  /**
   * Order matters: the config copy must exist before createGLView reads it. Handles, the touch
   * handler and the pending runWhenReady task are then set under stateLock, so runWhenReady cannot
   * slip between the handle creation and the check.
   */
  public void attach(int viewMode, CanvasConfig config) {
    this.mViewMode = viewMode;
    this.mConfig = config.copy();
    this.mConfig.canvasAttach.setCanvas(this);
    this.frameClock = new VSyncTimeProvider();
    this.createGLView();
    synchronized (this.stateLock) {
      this.mDisplayFps = this.getDisplayFps();
      this.mCanvasNativeHandle = HandleBridge.getHandle(this);
      this.mFrtNativeHandle = NativeBridge.NativeCreateForgeRT(this.mCanvasNativeHandle, this.mViewMode, this.mDisplayFps);
      this.mEventsHandler = new TouchEventHandler(this.mFrtNativeHandle);
      if (this.pendingRender != null) {
        this.pendingRender.run();
        this.pendingRender = null;
        this.mReadyForJs = true;
        this.flushDeferredRender();
      }
    }
    Log.i(TAG, "ForgeCanvas() ============================= ");
  }

  /**
   * Runs the task at once if attach has created the handle, else saves it for attach. Only the
   * latest saved task is kept, and either path marks JS as ready.
   */
  public void runWhenReady(Runnable runnable) {
    synchronized (this.stateLock) {
      if (this.mCanvasNativeHandle != 0L) {
        Log.d(TAG, "takeHandlers fullfilling");
        runnable.run();

        this.mReadyForJs = true;
        this.flushDeferredRender();
        return;
      }
      Log.d(TAG, "save takeHandlers promise");
      this.pendingRender = runnable;
    }
  }

  // implementing GLTextureView.Renderer
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.d(TAG, "onSurfaceCreated() time=" + System.currentTimeMillis());
  }

  // implementing GLTextureView.Renderer
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Marks the render state dirty, so the next frame sends the new size to native and queries the
    // texture limit again.
    Log.d(TAG, "onSurfaceChanged() w=" + width + " h=" + height);
    mSurfaceWidth = width;
    mSurfaceHeight = height;
    renderState.width = width;
    renderState.height = height;
    this.renderStateDirty = true;
  }

  /**
   * Runs the task on the GL thread of the current GL view.
   */
  public void postToRender(Runnable runnable) {
    // Prefers the TextureView when both references are set; without any GL view the task is
    // dropped.
    if (ui_TextrureView != null) {
      ui_TextrureView.queueEvent(runnable);
    } else if (ui_SurfaceView != null) {
      ui_SurfaceView.queueEvent(runnable);
    }
  }

  /**
   * Must run on the GL thread with a current context; onDrawFrame calls it only on dirty frames.
   */
  private void queryMaxTextureSize(GL10 gl) {
    int[] maxSize = new int[1];
    gl.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
    this.mGlInfo.maxTextureSize = maxSize[0];
    Log.i(TAG, "GL_MAX_TEXTURE_SIZE: " + this.mGlInfo.maxTextureSize);
  }

  public GlInfo getGLInfo() {
    return this.mGlInfo;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Holding glThreadLock for the whole frame, including the pacing wait, blocks release and
    // updateNetStatus until the frame ends.
    synchronized (this.glThreadLock) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        Trace.beginSection("ForgeCanvasDraw");
      }
      if (this.mDrawThreadPriority == -1000) {
        this.mDrawThreadPriority = Thread.currentThread().getPriority();
      }

      // Cleared before drawing so that later code can tell whether requestRender was called during
      // this frame.
      this.sFrameRequested = false;
      if (this.mRenderStopped) {
        Log.d(TAG, "onDrawFrame render stopped");
      } else if (this.mDetached || this.mDestroyed) {
        // nothing is drawn once detached or released
      } else {
        // The texture limit is queried again together with each render state push.
        if (this.renderStateDirty) {
          queryMaxTextureSize(gl);

          String renderStateContent = this.renderState.toJson();
          if (renderStateContent != null) {
            NativeBridge.NativeUpdateForgeRTDynamicSet(this.mFrtNativeHandle, renderStateContent);
          }
          this.renderStateDirty = false;
        }
        if (this.mAuthPropNames != null) {
          NativeBridge.NativeUpdateCompAuth(this.mFrtNativeHandle, this.mAuthPropNames, this.mAuthPropValueKey, this.mAuthPropValues);
          this.mAuthPropNames = null;
          this.mAuthPropValueKey = null;
          this.mAuthPropValues = null;
        }

        // A hidden-then-shown pair makes native re-run its show path on the current surface.
        if (mReattachScreenPending) {
          NativeBridge.NativeForgeRTOnScreenHidden(mFrtNativeHandle);
          NativeBridge.NativeForgeRTOnScreenShow(mFrtNativeHandle);
          mReattachScreenPending = false;
        }

        if (this.mLastDispatchedContextToken != this.mGlContextToken) {
          NativeBridge.NativeUpdateGLContextToken(this.mFrtNativeHandle, this.mGlContextToken);
          this.mLastDispatchedContextToken = this.mGlContextToken;
        }

        long vsyncTimeMs = 0L;
        int renderFlags = 0;

        // TextureView mode draws with a predicted vsync time converted from ns to ms; SurfaceView
        // mode uses elapsedRealtime in ms.
        if (this.mConfig.viewMode == 0) {
          long predictedVsyncNs = this.frameClock.predictVsync(System.nanoTime());
          vsyncTimeMs = predictedVsyncNs / 1000000;
          renderFlags = NativeBridge.NativeForgeRTOnDraw(this.mFrtNativeHandle, vsyncTimeMs);
        } else {
          long elapsedTimeMs = SystemClock.elapsedRealtime();
          vsyncTimeMs = elapsedTimeMs;
          renderFlags = NativeBridge.NativeForgeRTOnDraw(this.mFrtNativeHandle, vsyncTimeMs);
        }

        // Index 0 acts as an on-flag; indices 1 to 4 give the red, green, blue and alpha used to
        // clear over the native drawing.
        float[] uiCoverBackgroundColor = this.mConfig.canvasAttach.getUiCoverColor();
        if (uiCoverBackgroundColor[0] != 0.0f) {
          gl.glClearColor(uiCoverBackgroundColor[1], uiCoverBackgroundColor[2], uiCoverBackgroundColor[3], uiCoverBackgroundColor[4]);
          gl.glClear(16384);
        }

        if (this.mPixelReadPending && this.mPixelReadProcessor != null) {
          int width = this.mSurfaceWidth;
          int height = this.mSurfaceHeight;
          // One int per RGBA pixel, so the buffer holds exactly width*height values for
          // glReadPixels.
          IntBuffer intBuffer = IntBuffer.wrap(new int[width * height]);
          intBuffer.position(0);
          gl.glReadPixels(0, 0, this.mSurfaceWidth, this.mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
          this.mPixelReadProcessor.onPixelsRead(this.mSurfaceWidth, this.mSurfaceHeight, intBuffer);
          this.mPixelReadPending = false;
          this.mPixelReadProcessor = null;
        }

        if (this.mDrawListener != null) {
          this.mDrawListener.onDrawn();
        }

        // Bit 1 of the native result asks for a JscRender notification to JS.
        boolean hasVsyncEvent = (renderFlags & 1) != 0;
        if (hasVsyncEvent) {
          flushRenderReady();
        }

        // After the last explicit request, up to 3 extra frames are requested one by one. The
        // count refills to 3 whenever a frame was requested during drawing.
        if (this.sFrameRequested) {
          this.mDelayedRenderRetry = 3;
        } else {
          if (this.mDelayedRenderRetry > 0) {
            this.mDelayedRenderRetry--;
            requestRender();
          }
          // Reached with no request only once the retries are used up. If native then reports bit
          // 2, one render is scheduled 5 s later, replacing any earlier one.
          if (!this.sFrameRequested) {
            boolean hasAnimationEvent = (renderFlags & 2) != 0;
            if (hasAnimationEvent) {
                Handler mainHandler = getMainThreadHandler();

                if (this.mDelayedRenderScheduled) {
                  mainHandler.removeCallbacks(this.mDelayedRenderRunnable);
                }

                this.mDelayedRenderScheduled = true;
                getMainThreadHandler().postDelayed(this.mDelayedRenderRunnable, 5000L);
            }
          }
        }

        // frame pacing: wait out the remainder of the current frame interval
        int intervalMs = 0;
        // The policy interval applies only when enabled, not suspended and not held by a boost;
        // for example a target of 30 gives 33 ms.
        if (this.mFpsEnabled.get() && !this.mFpsSuspended.get() && !this.mFrameHold.get()) {
          intervalMs = 1000 / this.mFpsTarget;
        }
        if (this.mFrameIntervalMs > 0) {
          // With both set the longer interval wins: a 33 ms policy and a 50 ms limit give 50 ms.
          intervalMs = intervalMs > 0 ? Math.max(this.mFrameIntervalMs, intervalMs) : this.mFrameIntervalMs;
        }

        if (intervalMs > 0) {
          long nowMs = SystemClock.elapsedRealtime();
          long elapsedMs = nowMs - this.mLastFrameTimeMs;
          if (elapsedMs < intervalMs) {
            try {
              synchronized (this.mFrameLock) {
                // Waits only for what is left of the interval, and boostFrameRate's notify on the
                // same monitor ends the wait early.
                this.mFrameLock.wait(intervalMs - elapsedMs);
              }
            } catch (InterruptedException ex) {

            }
          }

          // Stamped after the wait, so the next interval is measured from when this frame was let
          // through.
          this.mLastFrameTimeMs = SystemClock.elapsedRealtime();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          Trace.endSection();
        }
      }
    }

  }

  /**
   * The flag is set before the view is asked, so onDrawFrame sees the request even when it arrives
   * mid-frame.
   */
  public void requestRender() {

    this.sFrameRequested = true;
    GLTextureView textureView = this.ui_TextrureView;
    if (textureView != null) {
      textureView.requestRender();
    } else {
      this.ui_SurfaceView.requestRender();
    }
  }

  public void setJSIMessageSubject(JSIMessageSubject jsiMessageSubject) {
    this.mJsiSubject = jsiMessageSubject;
  }

  public void release() {
    // Under glThreadLock no frame is mid-draw. Setting mDestroyed makes later frames draw nothing
    // after the handles drop to 0.
    synchronized (this.glThreadLock) {
      if (mFrtNativeHandle != 0L) {
        terminateSyncThread();
      }
      this.mEventsHandler = null;
      NativeBridge.NativeReleaseForgeRT(this.mFrtNativeHandle);
      HandleBridge.releaseHandle(this.mCanvasNativeHandle);
      this.mFrtNativeHandle = 0L;
      this.mCanvasNativeHandle = 0L;
      this.mConfig.canvasAttach.detachCanvas();
      this.mDestroyed = true;
    }
  }

  public void terminateSyncThread() {
    NativeBridge.NativeTerminateSyncThread(this.mFrtNativeHandle);
  }

  public void stopRendering() {
    this.mRenderStopped = true;
  }

  public CanvasAttach getCanvasAttach() {
    return this.mConfig.canvasAttach;
  }

  /**
   * Returns "{}" when building the JSON fails; before attach both handles read as 0.
   */
  public String getHandlersJson() {
    JSONObject handlersJson = new JSONObject();

    try {
      handlersJson.put("frtNativeHandle", this.mFrtNativeHandle);
      handlersJson.put("canvasNativeHandle", this.mCanvasNativeHandle);

      return handlersJson.toString();
    } catch (JSONException ex) {
      Log.e(TAG, "JSON error", ex);

      return "{}";
    }
  }

  public SharedViewEventPump getSharedViewEventPump() {
    return this.mSharedViewPump;
  }
}
