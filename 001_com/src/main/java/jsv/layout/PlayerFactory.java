package jsv.layout;

import android.graphics.SurfaceTexture;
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
 * into, placed by setLayoutParams and shown or hidden with the core view.
 */
public final class PlayerFactory {
    public static MediaPlayerControl create(JSIEnhanceContext context, AudioTrackMediaPlayer.EventCallback listener, long playerArg) {
        Log.d("PlayerFactory", "video player arg=" + playerArg + " viewType=" + context.getViewType());
        ViewPlayer player = new ViewPlayer(context, listener);
        context.addRenderView(player);
        return player;
    }

    public static void release(MediaPlayerControl player, JSIEnhanceContext context) {
        player.setEnablePlayer(false);
        if (player instanceof ViewPlayer) {
            context.removeRenderView((ViewPlayer) player);
            FrameLayout parent = context.getMediaView();
            if (parent != null) {
                parent.removeView(((ViewPlayer) player).view);
            }
        }
    }

    private static final class ViewPlayer extends OffscreenMediaPlayer implements RenderView {
        final View view;

        ViewPlayer(JSIEnhanceContext context, AudioTrackMediaPlayer.EventCallback listener) {
            super(context.getAppContext(), listener);
            if (context.getViewType() == 0) {
                SurfaceView surfaceView = new SurfaceView(context.getAppContext());
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        setSurface(holder.getSurface());
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        setSurface(null);
                    }
                });
                view = surfaceView;
            } else {
                TextureView textureView = new TextureView(context.getAppContext());
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                        setSurface(new Surface(texture));
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                        setSurface(null);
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
                parent.addView(view, new FrameLayout.LayoutParams(0, 0));
            }
        }

        @Override
        public void setLayoutParams(int left, int top, int width, int height) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;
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
