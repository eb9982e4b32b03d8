package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device and installer under Robolectric: what a real device gives an installed
 * app before it starts. Robolectric's default network has no type name, which a device always
 * gives, and its ApplicationInfo has no native library folder: the installer's is the folder the
 * build puts the native stand-ins in (system property jsview.native.dir). Its process id is the
 * JVM's, so that /proc has an entry for it.
 */
public final class HostInstaller {
    public static void install(Context context) {
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("jsview.native.dir");
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ethernet);
    }

    private HostInstaller() {
    }
}
