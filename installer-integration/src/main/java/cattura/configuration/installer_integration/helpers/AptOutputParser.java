/*
 * Turns logged apt output lines, one at a time, into typed events. An event is either a package
 * list that follows a "The following ... will be installed/upgraded:" header, or a getting,
 * unpacking or setting-up operation with its package name and version. Only lines containing "]
 * INFO: " are considered, and only the text after that marker is examined. The parser keeps the
 * last header between calls, so lines must be fed in output order.
 */
package cattura.configuration.installer_integration.helpers;

import cattura.configuration.installer_integration.vos.Package;

import com.google.common.base.Splitter;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.val;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class AptOutputParser implements Function<String, Optional<AptOutputParser.AptOutput>> {
    private static final String INFO_LINE = "] INFO: ";
    /**
     * Splits on spaces and drops empty tokens, so runs of spaces between package names are
     * tolerated.
     */
    private static final Splitter SPLITTER = Splitter.on(' ').omitEmptyStrings().trimResults();
    private static final String FOLLOWING_PACKAGES = "The following ";
    private static final String WILL_BE_INSTALLED = " will be installed:";
    private static final String WILL_BE_UPGRADED = " will be upgraded:";

    /**
     * Set by a header line and cleared by any INFO line that is neither a header nor an indented
     * continuation.
     */
    private String _packageListMessage;
    
    @Override
    public Optional<AptOutput> apply(String line) {
        if (!line.contains(INFO_LINE)) {
            return Optional.empty();
        }
        val message = line.substring(line.indexOf(INFO_LINE) + INFO_LINE.length());
        // A header line itself yields nothing; the package names arrive on the following lines.
        if (message.startsWith(FOLLOWING_PACKAGES) &&
            (message.endsWith(WILL_BE_INSTALLED) || message.endsWith(WILL_BE_UPGRADED))) {
            _packageListMessage = message;
            return Optional.empty();
        } else if ((_packageListMessage != null) && message.startsWith(" ")) {
            return Optional.of(new AptPackageList(_packageListMessage, SPLITTER.splitToList(message.trim())));
        }

        _packageListMessage = null;
        
        // A message that matches no operation prefix yields empty.
        return detectOperationType(message).map(operationType -> {
            val packageInfoString = message.substring(message.indexOf(operationType.prefix) + operationType.prefix.length());
            return new AptOperation(
                operationType,
                message,
                parsePackageFromDetails(packageInfoString)
            );
        });
    }
    
    private static Optional<AptOperation.Type> detectOperationType(String message) {
        if (message.startsWith(AptOperation.Type.SETTING_UP.prefix)) {
            return Optional.of(AptOperation.Type.SETTING_UP);
        } else if (message.startsWith(AptOperation.Type.UNPACKING.prefix)) {
            return Optional.of(AptOperation.Type.UNPACKING);
        } else if (message.startsWith(AptOperation.Type.GETTING.prefix)) {
            return Optional.of(AptOperation.Type.GETTING);
        } else {
            return Optional.empty();
        }
    }

    private static Package parsePackageFromDetails(String message) {
        val parts = SPLITTER.splitToList(message);
        String packageName;
        String version;

        // If the first token parses as an integer, that token and the next are skipped, so name
        // and version are the third and fourth tokens; otherwise they are the first two.
        try {
            // Strip off leading number
            Integer.parseInt(parts.get(0));
            packageName = parts.get(2);
            version = parts.get(3);
        } catch (NumberFormatException exception) {
            packageName = parts.get(0);
            version = parts.get(1);
        }
        // Parenthesized versions are unwrapped: "Unpacking foo (1.2-3) ..." leaves "foo (1.2-3)
        // ...", giving name foo and version 1.2-3.
        if (version.startsWith("(")) {
            version = version.substring(version.indexOf("(") + 1, version.lastIndexOf(")"));
        }
        // Apt lines carry no description, so it is null.
        return new Package(packageName, null, version);
    }

    public interface AptOutput {}

    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class AptOperation implements AptOutput {
        private final Type _type;
        @Getter private final String _message;
        @Getter private final Package _package;

        /**
         * Prefixes are matched with startsWith on the text after the INFO marker; GETTING's prefix
         * has no trailing space.
         */
        @AllArgsConstructor
        public enum Type {
            GETTING("Get:"),
            UNPACKING("Unpacking "),
            SETTING_UP("Setting up ");

            public final String prefix;
        }
        
        public Type getType() {
            return _type;
        }
    }

    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class AptPackageList implements AptOutput {
        @Getter private final String _message;
        @Getter private final List<String> _packageNames;
    }
}
