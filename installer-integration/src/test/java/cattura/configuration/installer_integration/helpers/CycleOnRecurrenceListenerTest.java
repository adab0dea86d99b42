/*
 * Tests that CycleOnRecurrenceListener calls its parent listener only once an occurrence of its
 * recurrence rule is due, not on every cycle.
 */
package cattura.configuration.installer_integration.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cattura.configuration.installer_integration.utils.ICalendarRecurrenceUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CycleOnRecurrenceListenerTest {

    @Test
    void callsParentOnceAnOccurrenceIsDue() throws Exception {
        final AtomicInteger parentCycles = new AtomicInteger();
        // The parent counts its calls; the rule recurs every two seconds.
        final CycleOnRecurrenceListener listener = new CycleOnRecurrenceListener(parentCycles::incrementAndGet, ICalendarRecurrenceUtils.fromString("FREQ=SECONDLY;INTERVAL=2"));

        final long deadline = System.currentTimeMillis() + 5000;
        // The loop spins until the first call. The next occurrence is at most two seconds away,
        // well inside the five-second limit.
        while (parentCycles.get() == 0 && System.currentTimeMillis() < deadline) {
            listener.onCycle();
        }
        // Exactly one call, despite many passes, shows one occurrence triggers the parent once.
        assertEquals(1, parentCycles.get());

        // The next occurrence is two seconds on, so the following pass does not call the parent.
        listener.onCycle();
        assertEquals(1, parentCycles.get());
    }
}
