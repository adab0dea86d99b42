/*
 * Wraps a failed update check as an internal user-interface event whose description and data both
 * carry the exception's message.
 */
package cattura.configuration.installer_integration.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.ImmutableMap;

import lombok.Data;

@Internal(userInterfaceEvent = true)
@Data
public class UpdateCheckFailedEvent extends Event {
    private static final String DESCRIPTION_FORMAT = "CaptureCast update check failed: %s";

    private final Exception _exception;

    public UpdateCheckFailedEvent(final Exception exception) {
        super(EventType.OTHER_INTERNAL, String.format(DESCRIPTION_FORMAT, exception.getMessage()));

        _exception = exception;

        // String.valueOf turns a null message into the text "null", since ImmutableMap.of rejects
        // null values.
        setData(ImmutableMap.of("message", String.valueOf(_exception.getMessage())));
    }
}
