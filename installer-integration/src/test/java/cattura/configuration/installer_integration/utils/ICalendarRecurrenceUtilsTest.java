/*
 * Tests that ICalendarRecurrenceUtils parses an iCalendar rule into a biweekly Recurrence and
 * writes it back as the same text.
 */
package cattura.configuration.installer_integration.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biweekly.util.Frequency;
import biweekly.util.Recurrence;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ICalendarRecurrenceUtilsTest {

    @Test
    void ruleTextRoundTrips() {
        final Recurrence recurrence = ICalendarRecurrenceUtils.fromString("FREQ=DAILY;BYHOUR=0");
        assertEquals(Frequency.DAILY, recurrence.getFrequency());
        // BYHOUR=0 becomes a one-element list holding hour 0.
        assertEquals(Collections.singletonList(0), recurrence.getByHour());
        assertEquals("FREQ=DAILY;BYHOUR=0", ICalendarRecurrenceUtils.toString(recurrence));
    }
}
