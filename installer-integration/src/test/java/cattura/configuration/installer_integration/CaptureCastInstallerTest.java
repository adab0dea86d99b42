package cattura.configuration.installer_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cattura.configuration.installer_integration.vos.Changes;
import cattura.configuration.installer_integration.vos.Package;
import cattura.configuration.installer_integration.vos.Update;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import lombok.val;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer command's stand-in from stubs/bin on its own package state.
 */
class CaptureCastInstallerTest {
    // "1.10" is newer than "1.9" as Debian compares versions; b is current.
    private static final String STATE = ("{'installed': {'a': '1.9', 'b': '2.0', 'c': '3.0'}, 'available': {"
        + "'core': [{'package': 'a', 'description': 'A', 'version': '1.10', 'changes': [{'version': '1.10', 'changes': ['fix x']}]},"
        + " {'package': 'b', 'description': 'B', 'version': '2.0'}],"
        + "'extra': [{'package': 'c', 'description': 'C', 'version': '3.0-1'}]}}").replace('\'', '"');

    /**
     * JUnit gives each test a fresh folder, so no state file carries over between tests.
     */
    @TempDir
    File _dir;

    private CaptureCastInstaller installerWithState() throws Exception {
        // STATE had its single quotes turned into double quotes, making it valid JSON before it is
        // written.
        Files.write(new File(_dir, "installer-state.json").toPath(), STATE.getBytes(StandardCharsets.UTF_8));
        return new CaptureCastInstaller(_dir, Logger.getLogger("test"));
    }

    @Test
    void checkListsNewerPackagesByGroup() throws Exception {
        // b is absent because the available 2.0 equals the installed 2.0. c is listed because
        // "3.0-1" counts as newer than "3.0", and it has an empty change list since its entry has
        // no 'changes'.
        assertEquals(ImmutableMap.of(
            "core", ImmutableList.of(new Update(new Package("a", "A", "1.10"), "1.9", "1.10", ImmutableList.of(new Changes("1.10", ImmutableList.of("fix x"))))),
            "extra", ImmutableList.of(new Update(new Package("c", "C", "3.0-1"), "3.0", "3.0-1", Collections.emptyList()))
        ), installerWithState().checkForUpdates(true));
    }

    @Test
    void installReportsProgressAndReturnsWhatWasSetUp() throws Exception {
        val installer = installerWithState();
        final List<Double> fractions = new ArrayList<>();

        // The listener records each reported fraction in call order.
        val installed = installer.installUpdates(progress -> fractions.add(progress.getProgress()));

        // The expected installed packages carry no description or changes, and both version fields
        // hold the new version.
        assertEquals(ImmutableSet.of(
            new Update(new Package("a", null, "1.10"), "1.10", "1.10", Collections.emptyList()),
            new Update(new Package("c", null, "3.0-1"), "3.0-1", "3.0-1", Collections.emptyList())
        ), installed);
        // Two packages: two unpackings and two set-ups are counted, the downloads are not.
        assertEquals(ImmutableList.of(0.0, 0.25, 0.25, 0.5, 0.75, 1.0), fractions);
        assertEquals(Collections.emptyMap(), installer.checkForUpdates(false));
    }

    @Test
    void registerRefusesEmptyKeysAndRelaysTheServersRefusal() throws Exception {
        val installer = new CaptureCastInstaller(_dir, Logger.getLogger("test"));
        // An empty key is refused with IllegalArgumentException rather than a failure of the
        // command.
        assertThrows(IllegalArgumentException.class, () -> installer.register(""));

        val refusal = assertThrows(Exception.class, () -> installer.register("ABC"));
        assertEquals("CaptureCast Installer exited with error registration-refused: the licence server did not register this unit", refusal.getMessage());
    }

    @Test
    void registrationOfAnUnregisteredUnit() throws Exception {
        // No state file is written here, so this reads the registration of a unit that was never
        // registered.
        val registration = new CaptureCastInstaller(_dir, Logger.getLogger("test")).getRegistration();
        assertFalse(registration.isValid());
        assertNull(registration.getKey());
        // -1 marks the missing expiration date, the same default that RegistrationTest expects for
        // an empty map.
        assertEquals(-1, registration.getExpirationDate());
    }
}
