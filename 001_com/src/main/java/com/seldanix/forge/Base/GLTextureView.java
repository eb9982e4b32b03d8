/*
 * Renders with a GLSurfaceView.Renderer into a TextureView. The view's SurfaceTexture callbacks
 * and the public calls only record state under the GLThread's lock and wake it. The thread itself
 * creates the EGL context and window surface, runs queued events one at a time and calls the
 * renderer. setRenderer starts that thread and must come before any other call or surface
 * callback, because they all use it, and a config chooser must be set before the first frame.
 * Detaching from the window ends the thread, which then frees its EGL objects.
 */
package com.seldanix.forge.Base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView with GLSurfaceView's renderer API: a GL thread owns an EGL context, draws into the
 * view's SurfaceTexture when a frame is requested (or continuously), and runs queued events. The
 * kept SurfaceTexture of a hidden view can be handed back with restoreSurface.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GLTextureView";
    /**
     * EGL attribute key for the client API version; drawFrame pairs it with clientVersion when it
     * creates the context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    protected Renderer mRenderer;
    private GLSurfaceView.EGLConfigChooser configChooser;
    /**
     * Read by the GL thread only when it first creates the context, so a later change has no
     * effect.
     */
    private int clientVersion = 2;
    private GLThread glThread;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser chooser) {
        configChooser = chooser;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        int[] spec = {EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE};
        // Asks EGL for at most one config with at least the given sizes, and returns null when
        // none matches.
        configChooser = (egl, display) -> {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            egl.eglChooseConfig(display, spec, configs, 1, count);
            return count[0] > 0 ? configs[0] : null;
        };
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        glThread = new GLThread();
        glThread.start();
    }

    public void setRenderMode(int mode) {
        // Any mode other than continuous draws only on requestRender or on a surface change.
        glThread.setContinuous(mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void requestRender() {
        glThread.requestRender();
    }

    public void queueEvent(Runnable event) {
        glThread.queueEvent(event);
    }

    /**
     * Gives back a SurfaceTexture kept when the view was hidden.
     */
    public void restoreSurface(SurfaceTexture texture) {
        // Reattaches the texture only when the view holds another one. It then sends the texture
        // to the GL thread with the view's current size, which makes the thread build a new EGL
        // surface and draw.
        if (getSurfaceTexture() != texture) {
            setSurfaceTexture(texture);
        }
        glThread.setSurface(texture, getWidth(), getHeight());
    }

    /** The screen the view draws on is hidden (its surface goes). */
    protected void onScreenHidden() {
    }

    /** The GL thread has let go of the view's surface. */
    public void onTextureViewClosed() {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        glThread.setSurface(texture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        glThread.setSurface(texture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // setSurface(null) only records the loss; once the thread sees a null surface, it draws no
        // further frames.
        onScreenHidden();
        glThread.setSurface(null, 0, 0);
        onTextureViewClosed();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Null when setRenderer was never called.
        if (glThread != null) {
            glThread.exit();
        }
        super.onDetachedFromWindow();
    }

    private final class GLThread extends Thread {
        /**
         * The fields from here to height are shared with the UI thread and touched only under this
         * thread's lock; the EGL fields below are used only on the GL thread.
         */
        private final List<Runnable> events = new ArrayList<>();
        private boolean continuous;
        private boolean renderRequested;
        private boolean exiting;
        private SurfaceTexture surface;
        private boolean surfaceChanged;
        private int width;
        private int height;
        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface eglSurface;

        GLThread() {
            super("GLTextureView");
        }

        synchronized void setContinuous(boolean value) {
            continuous = value;
            notifyAll();
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void queueEvent(Runnable event) {
            events.add(event);
            notifyAll();
        }

        synchronized void setSurface(SurfaceTexture texture, int w, int h) {
            surface = texture;
            width = w;
            height = h;
            surfaceChanged = true;
            // A new or resized surface always gets a frame, even when the view is not in
            // continuous mode.
            renderRequested = true;
            notifyAll();
        }

        synchronized void exit() {
            exiting = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Runnable event = null;
                    boolean draw = false;
                    synchronized (this) {
                        // Sleeps until exit, a queued event, or a surface together with a reason
                        // to draw: continuous mode, a request or a surface change.
                        while (!exiting && events.isEmpty() && (surface == null || !(continuous || renderRequested || surfaceChanged))) {
                            wait();
                        }
                        if (exiting) {
                            // Exit wins over pending events, which are then dropped.
                            break;
                        }
                        if (!events.isEmpty()) {
                            // Takes one event per pass, so all queued events run before the next
                            // frame. The event runs outside the lock, so callers can keep queueing
                            // in the meantime, and an event queued before the first frame may run
                            // with no EGL context yet.
                            event = events.remove(0);
                        } else {
                            draw = true;
                            // Cleared before drawing, so a request made during drawFrame causes
                            // one more frame.
                            renderRequested = false;
                        }
                    }
                    if (event != null) {
                        event.run();
                    } else if (draw) {
                        drawFrame();
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "GL thread interrupted");
            } finally {
                // Cleanup happens on this thread, the one that made the context current.
                releaseSurface();
                if (context != null) {
                    egl.eglDestroyContext(display, context);
                    egl.eglTerminate(display);
                }
            }
        }

        private void drawFrame() {
            SurfaceTexture target;
            boolean changed;
            int w;
            int h;
            // Takes a snapshot under the lock so setSurface can run while the frame draws; a
            // change that arrives in the meantime is seen on the next frame.
            synchronized (this) {
                target = surface;
                changed = surfaceChanged;
                surfaceChanged = false;
                w = width;
                h = height;
            }
            if (changed) {
                // A new or resized surface drops the old EGL surface, so a window surface is made
                // for the new target and size.
                releaseSurface();
            }
            if (target == null) {
                return;
            }
            boolean created = false;
            // The context is made once and kept across surfaces, so its GL objects outlive a
            // surface change.
            if (context == null) {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, new int[2]);
                config = configChooser.chooseConfig(egl, display);
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
                created = true;
            }
            if (eglSurface == null) {
                eglSurface = egl.eglCreateWindowSurface(display, config, target, null);
                if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                    Log.e(TAG, "can't create window surface: " + egl.eglGetError());
                    eglSurface = null;
                    // Leaves eglSurface null, so the next frame that is drawn tries to create it
                    // again.
                    return;
                }
                egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
                GL10 gl = (GL10) context.getGL();
                // onSurfaceCreated runs for a new context and for every surface change, resizes
                // included; onSurfaceChanged runs whenever a new EGL surface is made.
                if (created || changed) {
                    mRenderer.onSurfaceCreated(gl, config);
                }
                mRenderer.onSurfaceChanged(gl, w, h);
            }
            mRenderer.onDrawFrame((GL10) context.getGL());
            egl.eglSwapBuffers(display, eglSurface);
        }

        private void releaseSurface() {
            if (eglSurface != null) {
                // Unbinds the surface from the context before destroying it; the context itself
                // stays.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, eglSurface);
                eglSurface = null;
            }
        }
    }
}
