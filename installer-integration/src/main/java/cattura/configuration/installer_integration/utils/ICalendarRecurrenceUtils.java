package cattura.configuration.installer_integration.utils;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;

/**
 * Converts between Recurrence values and iCalendar RRULE value text.
 */
public class ICalendarRecurrenceUtils {
    private static final RecurrenceRuleScribe RECURRENCE_SCRIBE = new RecurrenceRuleScribe();

    //Shared by every call to toString
    private static final WriteContext WRITE_CONTEXT = new WriteContext(ICalVersion.V2_0, null, null);

    //Shared by every call to fromString
    private static final ICalParameters ICAL_PARAMETERS = new ICalParameters();
    private static final ParseContext PARSE_CONTEXT = new ParseContext();
    static {
        PARSE_CONTEXT.setVersion(ICalVersion.V2_0);
    }

    public static String toString(final Recurrence recurrence) {
        // Writes using iCalendar 2.0 rules.
        return RECURRENCE_SCRIBE.writeText(new RecurrenceRule(recurrence), WRITE_CONTEXT);
    }

    public static Recurrence fromString(final String string) {
        // The cast holds because a RecurrenceRuleScribe always produces a RecurrenceRule. The text
        // is parsed as a RECUR value with empty parameters, using iCalendar 2.0 rules.
        return ((RecurrenceRule) RECURRENCE_SCRIBE.parseText(string, ICalDataType.RECUR, ICAL_PARAMETERS, PARSE_CONTEXT)).getValue();
    }
}
