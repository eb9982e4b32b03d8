/*
 * Exercises JSIMedia and JSISoundPool through JsHarness, with Robolectric's ShadowMediaPlayer and
 * ShadowSoundPool behind playback. Each extra is made by class name after being registered with
 * ScriptCache. It reports back by calling JS functions that JsWorld records, so tests read their
 * results from those calls. Main-looper idling drives the player's preparation and playback clock,
 * and HandleRegistry turns the media's handle into its SoundOnlyMediaPlayer for direct checks.
 */
package jsv.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIMedia;
import com.solvetra.enhance.JSISoundPool;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;

import host.JsWorld;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private JsHarness js;
    private JSIEnhanceContext enhance;

    @Before
    public void setUp() {
        js = new JsHarness();
        ScriptCache.getInstance().register(JSIMedia.class);
        ScriptCache.getInstance().register(JSISoundPool.class);
        enhance = js.enhanceContext();
    }

    private static List<JsWorld.Call> events(String name, int count) {
        // Picks out recorded calls to JS function 5 whose first argument is the event name; the
        // second argument is the event's JSON text.
        return JsWorld.await(c -> c.function == 5 && name.equals(c.params[0]), count);
    }

    @Test
    public void audioElementLoadsPlaysSeeksAndReportsItsEvents() throws Exception {
        String src = "http://127.0.0.1:8000/song.mp3";
        // The shadow player reports 4000 ms of media and takes 10 ms to prepare, which is why the
        // main looper is idled 10 ms before onVideoLoad and its duration reads 4.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(js.app, Uri.parse(src)),
                new ShadowMediaPlayer.MediaInfo(4000, 10));
        Object media = js.create("JSIMedia", enhance, new Extra.Function(5), 0, false, true, "Audio");
        js.call(media, "onPlatformSetProperty", "src", src);
        js.call(media, "onPlatformSetProperty", "volume", 0.5);
        js.call(media, "onPlatformSetProperty", "paused", false);

        JSONObject start = new JSONObject((String) events("onVideoLoadStart", 1).get(0).params[1]);
        assertEquals(src, start.getJSONObject("src").getString("uri"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        JSONObject load = new JSONObject((String) events("onVideoLoad", 1).get(0).params[1]);
        assertEquals(4.0, load.getDouble("duration"), 0);

        // mediaHandler gives a HandleRegistry key, the only route here to the element and its
        // MediaPlayer.
        SoundOnlyMediaPlayer element = HandleRegistry.get((Integer) js.call(media, "mediaHandler"), SoundOnlyMediaPlayer.class);
        MediaPlayer player = element.player;
        assertTrue(player.isPlaying());
        js.call(media, "onPlatformSetProperty", "seek", 1.5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
        js.call(media, "onPlatformSetProperty", "paused", true);
        assertTrue(!player.isPlaying());
        js.call(media, "onPlatformSetProperty", "paused", false);
        // After the seek to 1.5 s, 2.5 s of the 4 s remain, so 3 s of looper time carry playback
        // to the end and raise onVideoEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, events("onVideoEnd", 1).size());

        js.call(media, "onReleaseResource");
        // Releasing the resource takes the handle out of HandleRegistry, so the same key now looks
        // up null.
        assertEquals(null, HandleRegistry.get((Integer) js.call(media, "mediaHandler"), Object.class));
    }

    @Test
    public void videoViewFitsTheVideoInItsBoxAsItsAspectRatioSaysAndTurns() throws Exception {
        FrameLayout mediaLayer = new FrameLayout(js.app);
        enhance.setMediaView(mediaLayer, 0);
        String src = "http://127.0.0.1:8000/film.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(js.app, Uri.parse(src)),
                new ShadowMediaPlayer.MediaInfo(4000, 10));
        Object media = js.create("JSIMedia", enhance, new Extra.Function(5), 0, false, false, "Video");
        js.call(media, "onPlatformSetProperty", "src", src);
        SoundOnlyMediaPlayer video = HandleRegistry.get((Integer) js.call(media, "mediaHandler"), SoundOnlyMediaPlayer.class);
        video.setLayoutParams(10, 20, 400, 400);
        ((MediaPlayer.OnVideoSizeChangedListener) video).onVideoSizeChanged(video.player, 1600, 900);
        View view = mediaLayer.getChildAt(0);

        // The expected boxes follow from a 400 by 400 box at (10, 20) holding 1600 by 900 video:
        // contain keeps width 400 and height 400*900/1600 = 225, centred at top 20 + (400-225)/2 =
        // 107; cover keeps height 400 and width 400*1600/900 = 711, with left 10 + (400-711)/2 =
        // -145 so the overflow is split across both sides.
        js.call(media, "onPlatformSetProperty", "aspectRatio", "contain");
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(400, 225, 10, 107), List.of(box.width, box.height, box.leftMargin, box.topMargin));
        js.call(media, "onPlatformSetProperty", "aspectRatio", "cover");
        box = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(711, 400, -145, 20), List.of(box.width, box.height, box.leftMargin, box.topMargin));

        js.call(media, "onPlatformSetVideoRotation", 90);
        assertEquals(90f, view.getRotation(), 0);
    }

    @Test
    public void unreadableSourceReportsAnError() throws Exception {
        String src = "http://127.0.0.1:8000/broken.mp3";
        // addException makes the shadow player throw this IOException for that source, which is
        // expected to come back as an onVideoError whose extra is MEDIA_ERROR_IO.
        ShadowMediaPlayer.addException(DataSource.toDataSource(js.app, Uri.parse(src)), new IOException("broken"));
        Object media = js.create("JSIMedia", enhance, new Extra.Function(5), 0, false, true, "Audio");
        js.call(media, "onPlatformSetProperty", "src", src);
        JSONObject error = new JSONObject((String) events("onVideoError", 1).get(0).params[1]);
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, error.getJSONObject("error").getInt("extra"));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void soundIsLoadedPlayedAndUnloadedAndAMissingOneFails() throws Exception {
        File sound = new File(js.app.getCacheDir(), "click.ogg");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(new byte[64]);
        }
        JSISoundPool pool = (JSISoundPool) js.create("JSISoundPool", enhance, 4);
        shadowOf(Looper.getMainLooper()).idle();

        js.call(pool, "load", sound.getPath(), null, 1, new Extra.Function(8));
        // The ShadowSoundPool sits two private fields deep: the extra's soundPool and that
        // object's pool.
        ShadowSoundPool shadow = shadowOf((android.media.SoundPool) field(field(pool, "soundPool"), "pool"));
        long until = System.currentTimeMillis() + 5000;
        // Loading runs on another thread, so the path is reported loaded again and again until the
        // load has registered it and a JsWorld call appears, or until 5 s pass.
        while (JsWorld.calls.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                shadow.notifyPathLoaded(sound.getPath(), true);
            } catch (IllegalArgumentException notYetLoaded) {
                // the load runs on its own thread
            }
            Thread.sleep(10);
        }
        Object[] loaded = JsWorld.await(8, 1).get(0).params;
        // Function 8 receives the sound id first and a status second; a good load gives status 0,
        // and the missing file below gives -1 for both.
        assertEquals(0, loaded[1]);
        int soundId = (Integer) loaded[0];

        int stream = (Integer) js.call(pool, "play", soundId, 1.0, 1.0, 0, 1, 1.0);
        assertTrue(stream > 0);
        until = System.currentTimeMillis() + 5000;
        while (!shadow.wasPathPlayed(sound.getPath()) && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertTrue(shadow.wasPathPlayed(sound.getPath()));
        js.call(pool, "unload", soundId);

        js.call(pool, "load", new File(js.app.getCacheDir(), "missing.ogg").getPath(), null, 1, new Extra.Function(9));
        Object[] failed = JsWorld.await(9, 1).get(0).params;
        assertEquals(-1, failed[0]);
        assertEquals(-1, failed[1]);
    }
}
