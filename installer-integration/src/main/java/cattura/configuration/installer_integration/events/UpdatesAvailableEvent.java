/*
 * Builds a user-facing event for available updates: the description counts every update across all
 * groups of the check result, the extended description is either fixed release-notes text or a
 * generated per-update change list, and the whole result is attached as data.
 */
package cattura.configuration.installer_integration.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.configuration.installer_integration.vos.Changes;
import cattura.configuration.installer_integration.vos.Update;
import cattura.configuration.installer_integration.vos.UpdateCheckResult;

import com.google.common.collect.ImmutableMap;

import java.util.List;

import lombok.Data;
import lombok.Getter;

@Data
public class UpdatesAvailableEvent extends Event {
    private static final String DESCRIPTION_FORMAT = "%d updates are available for CaptureCast.";
    private static final String SUPPORT_SITE_LINK = "See the release notes on our support site: https://support.vendor.example/solutions/articles/release-notes";

    @Getter
    public final UpdateCheckResult _updates;

    public UpdatesAvailableEvent(final UpdateCheckResult updateCheckResult, final boolean useSupportSiteLink) {
        // The count is of individual updates under all keys. Two keys holding three updates each
        // print "6 updates".
        super(EventType.OTHER, String.format(DESCRIPTION_FORMAT, updateCheckResult.getUpdates().values().stream().mapToInt(List::size).sum()));

        _updates = updateCheckResult;

        // The change list is built only when the flag is false; otherwise the fixed text replaces
        // it.
        setExtendedDescription(useSupportSiteLink ? SUPPORT_SITE_LINK : buildExtendedDescription(updateCheckResult));

        setData(ImmutableMap.of("updates", _updates));
    }

    /**
     * Walks each group and each update in it, writing a header of package name and new version,
     * one bulleted line per change from every Changes entry, then a blank line. For package a
     * updated to 2.0 with changes x and y this writes "a 2.0:", " * x", " * y" and an empty line.
     */
    private static String buildExtendedDescription(final UpdateCheckResult updateCheckResult) {
        final StringBuilder builder = new StringBuilder("The following updates are available for CaptureCast:\n\n");

        for (final List<Update> updates : updateCheckResult.getUpdates().values()) {
            for (final Update update : updates) {
                builder.append(update.getPackage().getPackage()).append(" ").append(update.getNewVersion()).append(":\n");

                // An update with null changes still gets its header and blank line; an empty group
                // adds nothing.
                if (update.getChanges() != null) {
                    for (final Changes changes : update.getChanges()) {
                        for (final String change : changes.getChanges()) {
                            builder.append(" * ").append(change).append("\n");
                        }
                    }
                }

                builder.append("\n");
            }
        }

        return builder.toString();
    }
}
