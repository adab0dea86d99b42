/*
 * Reports one installed package update as an internal user-interface event, taking the package
 * name and new version from the given progress for the description and exposing the progress,
 * message and update as data.
 */
package cattura.configuration.installer_integration.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.configuration.installer_integration.CaptureCastInstaller;

import com.google.common.collect.ImmutableMap;

import lombok.Data;
import lombok.Getter;

@Internal(userInterfaceEvent = true)
@Data
public class UpdateInstalledEvent extends Event {
    private static final String DESCRIPTION_FORMAT = "Package '%s' was updated to version '%s'";

    @Getter
    public final CaptureCastInstaller.Progress _progress;

    public UpdateInstalledEvent(final CaptureCastInstaller.Progress progress) {
        super(EventType.OTHER_INTERNAL, String.format(DESCRIPTION_FORMAT,
                progress.getUpdate().getPackage().getPackage(),
                progress.getUpdate().getNewVersion()
        ));

        _progress = progress;

        // ImmutableMap.of rejects null values, so the progress must carry a non-null message and
        // update here.
        setData(ImmutableMap.of(
                "progress", _progress.getProgress(),
                "message", _progress.getMessage(),
                "update", _progress.getUpdate()
        ));
    }
}
