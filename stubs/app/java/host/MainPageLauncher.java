package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelravo.js_view_app.MainPageActivity;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Stand-in for Android's launcher: starts MainPageActivity under Robolectric with an intent made
 * from -Durl, -Ddebug and -Ddevport, lets the loopers run, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageLauncher {
    @Test
    public void launch() throws Exception {
        HostInstaller.install(RuntimeEnvironment.getApplication());
        // Unlike an Android launcher, which sends none of these, the URL, DEBUG and DEVPORT extras
        // come from the url, debug and devport system properties, and only when each one is set.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("url") != null) {
            intent.putExtra("URL", System.getProperty("url"));
        }
        if (System.getProperty("debug") != null) {
            intent.putExtra("DEBUG", System.getProperty("debug"));
        }
        if (System.getProperty("devport") != null) {
            intent.putExtra("DEVPORT", Integer.parseInt(System.getProperty("devport")));
        }
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        long seconds = Long.getLong("seconds", 5);
        // On a device the activity runs until it is closed, but here it gets a fixed span of the
        // seconds property (5 by default), in 100 ms steps of the simulated main looper, before
        // the screen is printed.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        StringBuilder out = new StringBuilder("\n=== screen ===\n");
        print(activity.getWindow().getDecorView(), 0, out);
        JSViewItem top = ((JSViewParent) activity.findViewById(R.id.jsViewParent)).getTopJSView();
        out.append("=== mini app ===\n").append(top == null ? "none" : "url=" + top.getMiniApp().getParams().getUrl()
                + " state=" + top.getMiniApp().getState()).append('\n');
        System.out.println(out);
    }

    private static void print(View view, int depth, StringBuilder out) {
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(view.getId());
            }
        }
        out.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }
}
