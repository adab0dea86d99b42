// Stand-in for the maker's utility library: sleeps that an interrupt ends early, leaving the
// thread's interrupt flag set.
package cattura.utils.time;

import java.time.Duration;

public final class Time {

    private Time() {
    }

    public static void safeSleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public static void safeSleep(final Duration duration) {
        safeSleep(duration.toMillis());
    }
}
