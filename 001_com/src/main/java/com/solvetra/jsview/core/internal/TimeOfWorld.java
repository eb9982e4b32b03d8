/*
 * Supplies a wall-clock time in milliseconds. getCurrentWorldTime takes the system clock once it
 * reads past a fixed threshold; otherwise, and always in getWorldTime, the result is a base time
 * plus the SystemClock.elapsedRealtime() time elapsed since that base was set. The base comes from
 * setWorldTimeBase, from a copy saved in SharedPreferences, or from a background sync that polls
 * the system clock and then reads the Date header of an HTTP HEAD request. The sync calls
 * notifyAll on lock so that waiting getters wake when it finishes. A result of 0 means no time is
 * known yet.
 */
package com.solvetra.jsview.core.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeOfWorld {

    /**
     * Requested with HEAD only for its Date response header; the resource body is never read.
     * useCustomUrl only changes what the log line shows.
     */
    private static String TIME_URL = "http://www.163.com/favicon.ico";
    private static boolean useCustomUrl = false;

    private static Context appContext = null;
    /**
     * Together with elapsedBase this maps elapsed time to world time: result = worldTimeBase +
     * (elapsedRealtime() - elapsedBase). A worldTimeBase of 0 means no base yet.
     */
    private static long worldTimeBase = 0;
    private static long elapsedBase = 0;
    /**
     * Set once resolveWorldTime starts a sync thread and never cleared, so at most one such thread
     * is started per process.
     */
    private static boolean fetching = false;
    /**
     * Set when a sync attempt ends, whether or not it found a time, so later getters stop waiting
     * on lock.
     */
    private static boolean synced = false;

    private static boolean firstCall = true;
    private static boolean timeDisabledByTest = false;

    /**
     * Keeps the Application when given an Activity or Service, so the stored Context is not tied
     * to that component. It then calls getCurrentWorldTime, which may start the background sync
     * when the system clock is not yet valid.
     */
    public static void init(Context context) {
        if(context instanceof Activity)
            appContext = ((Activity)context).getApplication();
        else if(context instanceof Service)
            appContext = ((Service)context).getApplication();
        else if(context instanceof Application)
            appContext = context;
        else
            appContext = context;

        getCurrentWorldTime();
    }

    /**
     * Blocks for up to waitTimeMs only when no time is available and no sync has finished; a
     * notifyAll from syncFromNet ends the wait early. A waitTimeMs of 0 makes Object.wait wait
     * with no limit.
     */
    public static void waitForWorldTime(long waitTimeMs) {
        synchronized (lock) {
            long worldTime = getCurrentWorldTime();
            if (worldTime == 0 && !synced) {
                try {
                    lock.wait(waitTimeMs);
                } catch (InterruptedException e) {
                    Log.e("TimeOfWorld", "wait error:", e);
                }
            }
        }
    }

    /**
     * Unlike getCurrentWorldTime, this skips the system clock and uses only the base. With
     * ignoreSavedTime set, it also ignores the saved preferences, and the sync it starts skips
     * polling the system clock. After waiting up to 5 s, the second lookup always allows saved
     * values.
     */
    public static long getWorldTime(boolean ignoreSavedTime) {
        synchronized (lock) {
            long worldTime = resolveWorldTime(ignoreSavedTime);
            if(worldTime == 0 && !synced) {
                try {
                    lock.wait(5000L);
                } catch (InterruptedException e) {
                    Log.e("TimeOfWorld", "wait error:", e);
                }
                worldTime = resolveWorldTime(false);
            }

            return worldTime;
        }
    }

    public static long getCurrentWorldTime() {
        long worldTime = 0;
        if ((worldTime = localTimeIfValid()) == 0) {
            worldTime = resolveWorldTime(false);
        }
        return worldTime;
    }

    /**
     * Overrides the base directly; the value is not written to SharedPreferences and does not set
     * synced or wake waiters.
     */
    public static void setWorldTimeBase(long worldTime) {
        synchronized (lock) {
            worldTimeBase = worldTime;
            elapsedBase = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns 0 when offline. A second attempt is made only when the request throws, with a 15 s
     * sleep after each failure. A response with any status other than 200 or 206 ends the loop
     * with 0.
     */
    private static long fetchNetTime() {
        if (!CoreNetHelper.isConnected()) {
            return 0L;
        }

        int retryCount = 2;
        Log.d("TimeOfWorld", "start get time from server=" + (useCustomUrl ? TIME_URL : "default"));

        while (retryCount > 0) {
            --retryCount;

            try {
                URL url = new URL(TIME_URL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("HEAD");

                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);


                if (con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == 206) {
                    long netTime = parseHttpDate(con.getHeaderField("Date"));
                   // A Date earlier than the fixed threshold is discarded as 0, the same as a
                   // failure.
                   if (netTime < 1722225320086L) {
                       netTime = 0;
                   }
                    return netTime;
                }
                // 服务器有响应但状态码不符时不再重试
                break;
            } catch (final Exception e) {
                Log.e("TimeOfWorld", "get net time failed.", e);

                SystemClock.sleep(15000);
            }
        }

        return 0;
    }

    /**
     * Trusts System.currentTimeMillis only once it is past a fixed threshold, so an unset device
     * clock yields 0. The first call logs a stack trace that shows which caller asked first.
     */
    private static long localTimeIfValid() {
        if (firstCall) {
            Log.d("TimeOfWorld", "First get time stack", new RuntimeException("Do print"));
            firstCall = false;
        }

        if (timeDisabledByTest)
            return 0;

        long NOW_MS = System.currentTimeMillis();
        if (NOW_MS > 1548950400000L) {
            return NOW_MS;
        }

        return 0;
    }

    private static long parseAscTime(String timeString) {
        long time = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
            time = dateFormat.parse(timeString).getTime();
        } catch (ParseException e) {
            Log.e("TimeOfWorld", "Parse error.", e);
        }
        return time;
    }

    /**
     * Tries the RFC 1123 form used by HTTP Date headers, then the asctime form; a string that fits
     * neither returns 0.
     */
    private static long parseHttpDate(String timeString) {
        long time = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            time = dateFormat.parse(timeString).getTime();
        } catch (ParseException e) {
            time = parseAscTime(timeString);
        }
        return time;
    }

    /**
     * Sets up the base lazily: with no base yet, it may adopt the saved pair, then starts the sync
     * thread once. It returns 0 until a base exists.
     */
    private static long resolveWorldTime(boolean ignoreSavedTime) {
        synchronized (lock) {
            long result = 0;
            if (worldTimeBase == 0) {
                long savedWorldTimeBase = 0;
                long savedElapsedBase = 0;

                if (appContext != null && !ignoreSavedTime) {
                    SharedPreferences sp = appContext.getSharedPreferences("TimeOfWorld", 0);
                    savedWorldTimeBase = sp.getLong("baseWorldTime", 0);
                    savedElapsedBase = sp.getLong("baseSystemElapsed", 0);
                    Log.d("TimeOfWorld", "Time from sp:" + savedWorldTimeBase + "(" + savedElapsedBase + ")");
                }

                if (savedWorldTimeBase != 0 && savedElapsedBase != 0) {
                    long metaElapsed = SystemClock.elapsedRealtime();
                    // Accepts the saved pair only when the device has been up longer than 3
                    // minutes and less than 10 minutes of elapsed time have passed since it was
                    // saved. For example, a pair saved at elapsed 200000 is used at 500000 but not
                    // at 900000, nor after a reboot that drops the elapsed time below it.
                    if (metaElapsed > 180000 && metaElapsed > savedElapsedBase
                            && metaElapsed < savedElapsedBase + 600000) {
                        worldTimeBase = savedWorldTimeBase;
                        elapsedBase = savedElapsedBase;
                    }
                }

                if (worldTimeBase == 0 && !fetching) {
                    // The first sync polls the system clock and then tries the network. If the
                    // system clock never became valid, a network-only sync runs again 10 minutes
                    // later on a new thread, scheduled through the main Looper.
                    Thread t = new Thread(() -> {
                        final boolean by_net = syncFromNet(true, ignoreSavedTime);

                        new Handler(Looper.getMainLooper()).postDelayed(()-> new Thread(()-> {
                            if(!by_net) {
                                syncFromNet(false, ignoreSavedTime);
                            }
                        }).start(), 600000);

                    });

                    t.start();
                    fetching = true;
                }
            }

            if (worldTimeBase == 0)
                return 0;

            result = worldTimeBase + (SystemClock.elapsedRealtime() - elapsedBase);

            return result;
        }
    }

    /**
     * The monitor that the getters wait on and that syncFromNet notifies.
     */
    private static final Object lock = new Object();

    /**
     * When tryReboot is set and saved time is not ignored, polls the system clock once a second
     * for up to 10 seconds; a valid reading sets the base and returns true. Otherwise it fetches
     * network time and returns false whatever the outcome.
     */
    private static boolean syncFromNet(boolean tryReboot, boolean ignoreSavedTime) {
        if(tryReboot && !ignoreSavedTime) {
            for(int t = 10; t > 0; --t) {
                long localTime = localTimeIfValid();
                if (localTime != 0) {
                    worldTimeBase = localTime;
                    elapsedBase = SystemClock.elapsedRealtime();
                    synced = true;

                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    return true;
                }

                SystemClock.sleep(1000);
            }
        }

        long NOW_MS = fetchNetTime();
        Log.d("TimeOfWorld", "time_from_net=" + NOW_MS + " time now=" + System.currentTimeMillis());
        synchronized (lock) {
            // 保存到SharedPreferences，方便下次获取
            if (appContext == null) {
                Log.e("TimeOfWorld", "Error: context is null");
            }

            // 获取到了服务器世界时间
            if (NOW_MS > 0) {
                worldTimeBase = NOW_MS;
                elapsedBase = SystemClock.elapsedRealtime();
                Log.d("TimeOfWorld", "Save time to sp:" + worldTimeBase + "(" + elapsedBase + ")");
                if (appContext != null) {
                    SharedPreferences sp = appContext.getSharedPreferences("TimeOfWorld", 0);
                    sp.edit().putLong("baseWorldTime", worldTimeBase).putLong("baseSystemElapsed", elapsedBase)
                            .commit();
                }
            } else {
                Log.d("TimeOfWorld", "Clear time in sp, for getting net time failed");

                if (appContext != null) {
                    SharedPreferences sp = appContext.getSharedPreferences("TimeOfWorld", 0);
                    sp.edit().putLong("baseWorldTime", 0).putLong("baseSystemElapsed", 0)
                            .commit();
                }
            }

            // Marks the attempt finished even when no time was found, so getWorldTime and
            // waitForWorldTime stop waiting and return the current result, which may be 0.
            synced = true;
            lock.notifyAll();


        }

       return false;
    }
}
