// Stand-in for Google Play services' task (obfuscated name n1.g_2, not served by any reachable
// registry). The stand-in clients know the outcome when they make the task; listeners are still
// called later, posted to the main looper, so ones added after the call are called too.
package n1;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** An outcome: a result, or the exception it failed with (failure non-null). */
public class g_2<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final T result;
    private final Exception failure;

    public g_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Calls the listener with the exception on the main looper, if the task failed. */
    public g_2<T> e(final d_2 listener) {
        if (failure != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.a(failure);
                }
            });
        }
        return this;
    }

    /** Calls the listener with the result on the main looper, if the task succeeded. */
    public g_2<T> h(final e_2<T> listener) {
        if (failure == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.a(result);
                }
            });
        }
        return this;
    }

    /** As h, but not once the activity is destroyed. */
    public g_2<T> f(final Activity activity, final e_2<T> listener) {
        if (failure == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Play services drops activity-scoped listeners when the activity stops; this
                    // stub still calls them until it is destroyed.
                    if (!activity.isDestroyed()) {
                        listener.a(result);
                    }
                }
            });
        }
        return this;
    }

    /** As e, but not once the activity is destroyed. */
    public g_2<T> c(final Activity activity, final d_2 listener) {
        if (failure != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isDestroyed()) {
                        listener.a(failure);
                    }
                }
            });
        }
        return this;
    }
}
