/*
 * create builds a ViewPlayer, which adds its own view to the media layer at zero size, and
 * registers it as a render view. release disables playback, unregisters the player and detaches
 * its view. The player's surface comes and goes with the view's SurfaceHolder or SurfaceTexture
 * callbacks. layout runs again whenever the box, the aspect ratio or the video size changes, since
 * each of those alone can change the fitted size.
 */
package jsv.layout;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.solvetra.enhance.JSIEnhanceContext;

/**
 * Makes the on-screen video player of a media element: a view in the core's media layer (a
 * SurfaceView or a TextureView, as the enhance context's view type says) that a MediaPlayer draws
 * into, placed by setLayoutParams (the video fitted in that box as its aspect ratio says), turned
 * by setRotation, and shown or hidden with the core view.
 */
public final class PlayerFactory {
    public static MediaPlayerControl create(JSIEnhanceContext context, AudioTrackMediaPlayer.EventCallback listener, long playerArg) {
        // playerArg is only logged; it has no other effect.
        Log.d("PlayerFactory", "video player arg=" + playerArg + " viewType=" + context.getViewType());
        ViewPlayer player = new ViewPlayer(context, listener);
        context.addRenderView(player);
        return player;
    }

    public static void release(MediaPlayerControl player, JSIEnhanceContext context) {
        // Disabling first releases the MediaPlayer before its view and surface go away.
        player.setEnablePlayer(false);
        // Players not made by create are only disabled.
        if (player instanceof ViewPlayer) {
            context.removeRenderView((ViewPlayer) player);
            FrameLayout parent = context.getMediaView();
            if (parent != null) {
                parent.removeView(((ViewPlayer) player).view);
            }
        }
    }

    private static final class ViewPlayer extends OffscreenMediaPlayer implements RenderView,
            MediaPlayer.OnVideoSizeChangedListener {
        /**
         * Package-visible so that release can remove it from the media layer.
         */
        final View view;
        /**
         * The box from the last setLayoutParams, used as margins inside the media layer; all zero
         * until the first call.
         */
        private int boxLeft;
        private int boxTop;
        private int boxWidth;
        private int boxHeight;
        /**
         * Size reported by the MediaPlayer; zero until known, which makes layout stretch the view
         * to the box.
         */
        private int videoWidth;
        private int videoHeight;
        /**
         * null until set, which also stretches the view to the box.
         */
        private String aspectRatio;

        ViewPlayer(JSIEnhanceContext context, AudioTrackMediaPlayer.EventCallback listener) {
            super(context.getAppContext(), listener);
            // View type 0 picks a SurfaceView; any other value picks a TextureView.
            if (context.getViewType() == 0) {
                SurfaceView surfaceView = new SurfaceView(context.getAppContext());
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // The player gets the surface only while the holder's surface exists.
                        setSurface(holder.getSurface());
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // Passing null detaches the surface from any current player.
                        setSurface(null);
                    }
                });
                view = surfaceView;
            } else {
                TextureView textureView = new TextureView(context.getAppContext());
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                        // A new Surface wraps the texture each time it becomes available.
                        setSurface(new Surface(texture));
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                        setSurface(null);
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                    }
                });
                view = textureView;
            }
            FrameLayout parent = context.getMediaView();
            if (parent != null) {
                // Added at 0 by 0, so nothing shows until the first setLayoutParams. Without a
                // media view the view is never attached.
                parent.addView(view, new FrameLayout.LayoutParams(0, 0));
            }
        }

        @Override
        protected void attachSurface(MediaPlayer mp) {
            // Keeps the parent's surface hand-off and adds the size listener to every new
            // MediaPlayer.
            super.attachSurface(mp);
            mp.setOnVideoSizeChangedListener(this);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            layout();
        }

        /** "contain" fits the video inside its box, "cover" fills the box with it, "none" keeps its
         *  own size, all centred; anything else stretches it to the box. */
        @Override
        public void setAspectRatio(String aspectRatio) {
            this.aspectRatio = aspectRatio;
            layout();
        }

        @Override
        public void setRotation(int rotation) {
            // Turns the view about its centre; layout does not swap width and height for it.
            view.setRotation(rotation);
        }

        @Override
        public void setLayoutParams(int left, int top, int width, int height) {
            boxLeft = left;
            boxTop = top;
            boxWidth = width;
            boxHeight = height;
            layout();
        }

        private void layout() {
            int width = boxWidth;
            int height = boxHeight;
            // Until both video dimensions are known, the view fills the box exactly.
            if (videoWidth > 0 && videoHeight > 0) {
                float scaleX = (float) boxWidth / videoWidth;
                float scaleY = (float) boxHeight / videoHeight;
                // A scale of 0 marks any other mode, which stretches to the box. Example: for a
                // box of 1920x1080 and a video of 640x480, scaleX is 3 and scaleY is 2.25. contain
                // takes 2.25, giving 1440x1080 with a left margin of 240. cover takes 3, giving
                // 1920x1440 with a top margin of -180, so the view spills past the box.
                float scale = "contain".equals(aspectRatio) ? Math.min(scaleX, scaleY)
                        : "cover".equals(aspectRatio) ? Math.max(scaleX, scaleY)
                        : "none".equals(aspectRatio) ? 1.0f : 0;
                if (scale > 0) {
                    width = Math.round(videoWidth * scale);
                    height = Math.round(videoHeight * scale);
                }
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            // Integer division, so for an odd difference the extra pixel falls on the right or
            // bottom side.
            params.leftMargin = boxLeft + (boxWidth - width) / 2;
            params.topMargin = boxTop + (boxHeight - height) / 2;
            view.setLayoutParams(params);
        }

        @Override
        public void setRenderViewVisibility(int visibility) {
            view.setVisibility(visibility);
        }
    }

    private PlayerFactory() {
    }
}
