package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The JS side of the engine stand-in (stubs/native/v8.c): what the engine would run is recorded
 * here. Each call into a JS function (NativeCallFunction) is a Call; the responder, when set, plays
 * the function and its value is what JS returns. Scripts run are kept in order.
 */
public final class JsWorld {
    public static final class Call {
        public final long context;
        public final long extra;
        public final long function;
        public final Object[] params;
        public final int options;

        Call(long context, long extra, long function, Object[] params, int options) {
            this.context = context;
            this.extra = extra;
            this.function = function;
            this.params = params == null ? new Object[0] : params;
            this.options = options;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    public static volatile Function<Call, Object> responder;

    public static Object call(long context, long extra, long function, Object[] params, int options) {
        Call call = new Call(context, extra, function, params, options);
        calls.add(call);
        Function<Call, Object> r = responder;
        // With no responder set, every call gives null, where a real JS function would run and
        // return its own value.
        return r == null ? null : r.apply(call);
    }

    public static int evaluate(long context, String code, String path) {
        // Nothing is run, unlike in a real engine: the code, or the path when the code is null, is
        // only recorded, and 0 comes back whatever the script would have done.
        scripts.add(code != null ? code : path);
        return 0;
    }

    public static void reset() {
        calls.clear();
        scripts.clear();
        responder = null;
    }

    /**
     * Waits (letting the main looper run) until count calls to function have come, and returns them.
     */
    public static List<Call> await(long function, int count) {
        return await(c -> c.function == function, count);
    }

    public static List<Call> await(Predicate<Call> match, int count) {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            List<Call> found = new ArrayList<>();
            synchronized (calls) {
                for (Call c : calls) {
                    if (match.test(c)) {
                        found.add(c);
                    }
                }
            }
            if (found.size() >= count || System.currentTimeMillis() > until) {
                return found;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return found;
            }
        }
    }

    /**
     * Lets the main looper run until done holds, for ten seconds at most, and fails when it never
     * does.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 10);
    }

    public static void idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not done in " + seconds + " s");
        }
    }

    private JsWorld() {
    }
}
