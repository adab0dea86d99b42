/*
 * Tests AptOutputParser, which is fed one log line at a time and keeps state between calls. Only
 * lines carrying the INFO marker are parsed. A list header turns the next INFO line into a package
 * list. Unpacking, setting-up and download lines each give an operation with a package name and
 * version.
 */
package cattura.configuration.installer_integration.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cattura.configuration.installer_integration.helpers.AptOutputParser.AptOperation;
import cattura.configuration.installer_integration.helpers.AptOutputParser.AptPackageList;
import cattura.configuration.installer_integration.vos.Package;

import lombok.val;

import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AptOutputParserTest {
    /**
     * This is the prefix that marks a line as parsed: a bracketed time stamp, then "INFO: ".
     */
    private static final String INFO = "[2026-12-17 10:00:00] INFO: ";
    private static final String HEADER = "The following packages will be upgraded:";

    @Test
    void packageListFollowsItsHeaderUntilAnotherInfoLine() {
        val parser = new AptOutputParser();
        // The header alone gives nothing, but it opens the list.
        assertEquals(Optional.empty(), parser.apply(INFO + HEADER));
        // A line without the marker is skipped and does not close the open list.
        assertEquals(Optional.empty(), parser.apply("dpkg: no INFO marker here"));
        // The names are split on whitespace, and the list keeps the header that opened it.
        assertEquals(Optional.of(new AptPackageList(HEADER, Arrays.asList("foo", "bar"))), parser.apply(INFO + "  foo bar"));

        // Any other INFO line closes the list, so the same names afterwards give nothing.
        assertEquals(Optional.empty(), parser.apply(INFO + "Reading database ..."));
        assertEquals(Optional.empty(), parser.apply(INFO + "  foo bar"));
    }

    @Test
    void operationsGivePackageNameAndVersion() {
        val parser = new AptOutputParser();
        // For Unpacking, the version comes from the first parentheses (1.2-3), not the replaced
        // 1.1. The Get line yields foo and 1.2, the words after the repository.
        for (val operation : Arrays.asList(
            new AptOperation(AptOperation.Type.UNPACKING, "Unpacking foo (1.2-3) over (1.1) ...", new Package("foo", null, "1.2-3")),
            new AptOperation(AptOperation.Type.SETTING_UP, "Setting up foo (1.2-3) ...", new Package("foo", null, "1.2-3")),
            new AptOperation(AptOperation.Type.GETTING, "Get:3 repo foo 1.2", new Package("foo", null, "1.2")))) {
            // The operation's message is the line without its prefix, and its package has no
            // description.
            assertEquals(Optional.of(operation), parser.apply(INFO + operation.getMessage()));
        }
    }
}
