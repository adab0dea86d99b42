/*
 * Gates a runner's cycles on a calendar recurrence: each onCycle call checks the clock, passes the
 * cycle to the parent only once the next occurrence has come, then advances to the following
 * occurrence, and every call ends with a half-second sleep.
 */
package cattura.configuration.installer_integration.helpers;

import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import cattura.utils.concurrent.vos.Runner;
import cattura.utils.time.Time;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;

public class CycleOnRecurrenceListener extends Runner.Listener.Delegate {
    private final Duration SLEEP_BETWEEN_RETRIES = Duration.of(500, ChronoUnit.MILLIS);

    private final DateIterator _recurrenceIterator;

    private Date _nextOccurrence;

    public CycleOnRecurrenceListener(final Runner.Listener parent, final Recurrence recurrence) {
        super(parent);

        // Occurrences are iterated from the moment of construction in the system default time
        // zone.
        _recurrenceIterator = new RecurrenceRule(recurrence).getDateIterator(new Date(), TimeZone.getDefault());
    }

    @Override
    public void onCycle() throws InterruptedException {
        // The first occurrence is fetched lazily on the first cycle. Once the recurrence has no more
        // occurrences, cycles only sleep.
        if (_nextOccurrence == null && _recurrenceIterator.hasNext())
            _nextOccurrence = _recurrenceIterator.next();

        if (_nextOccurrence != null && _nextOccurrence.getTime() <= System.currentTimeMillis()) {
            super.onCycle();

            // One parent cycle runs per due occurrence, so occurrences missed while waiting fire
            // one per call until caught up.
            _nextOccurrence = _recurrenceIterator.hasNext() ? _recurrenceIterator.next() : null;
        }

        Time.safeSleep(SLEEP_BETWEEN_RETRIES.toMillis());
    }
}
