/*
 * Announces a batch of installed updates as a user-facing event whose description gives the number
 * of installed entries and whose data holds the whole value.
 */
package cattura.configuration.installer_integration.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.configuration.installer_integration.vos.InstalledUpdates;

import com.google.common.collect.ImmutableMap;

import lombok.Data;
import lombok.Getter;

@Data
public class UpdatesInstalledEvent extends Event {
    private static final String DESCRIPTION_FORMAT = "%d CaptureCast updates have been installed.";

    @Getter
    public final InstalledUpdates _updates;

    public UpdatesInstalledEvent(final InstalledUpdates updates) {
        // An empty updates collection still yields an event, reading 0 updates.
        super(EventType.OTHER, String.format(DESCRIPTION_FORMAT, updates.getUpdates().size()));

        _updates = updates;

        setData(ImmutableMap.of("updates", _updates));
    }
}
