// Stand-in for the host agent's event: what plug-ins emit through the "EMIT_EVENT" notification.
package cattura.agents.configuration.model.vos.events;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
public class Event {

    private final EventType _type;
    private final String _description;
    @Setter
    private String _extendedDescription;
    @Setter
    private Map<String, ?> _data;

    public Event(final EventType type, final String description) {
        _type = type;
        _description = description;
    }
}
