package cattura.configuration.installer_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.PluginHost;
import cattura.configuration.installer_integration.InstallerIntegrationPlugin.SettingNames;
import cattura.configuration.installer_integration.events.UpdateCheckFailedEvent;
import cattura.configuration.installer_integration.events.UpdatesAvailableEvent;
import cattura.configuration.installer_integration.events.UpdatesInstalledEvent;
import cattura.configuration.installer_integration.vos.InstalledUpdates;
import cattura.configuration.installer_integration.vos.UpdateCheckResult;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in into the host's stand-in; the installer's stand-in answers from its sample
 * state: two updates, one in each group.
 */
class InstallerIntegrationPluginTest {

   /**
    * This is also the host's log path, under which the failure tests overwrite the installer's
    * state file.
    */
   @TempDir
   File _logs;

   private PluginHost _host;

   @BeforeEach
   void createHost() {
      // A new host per test keeps notifications, settings and the data store from leaking between
      // tests.
      _host = new PluginHost(_logs);
   }

   @Test
   void checkFindsTheInstallersUpdates() throws Exception {
      final InstallerIntegrationPlugin plugin = load();
      plugin.triggerUpdateCheck();
      // triggerUpdateCheck returns before the check ends, so the test waits for it.
      await(() -> !plugin.isRunningUpdateCheck());

      assertEquals(ImmutableSet.of("capturecast", "plugins"), plugin.getFoundUpdates().getUpdates().keySet());
      assertEquals("cattura-ldap-plugin", plugin.getFoundUpdates().getUpdates().get("plugins").get(0).getPackage().getPackage());
      assertTrue(emitted(UpdatesAvailableEvent.class));

      // Forgetting the result sets getFoundUpdates back to null.
      plugin.forgetUpdateCheckResult();
      assertNull(plugin.getFoundUpdates());
   }

   @Test
   void failedCheckIsReported() throws Exception {
      final InstallerIntegrationPlugin plugin = load();
      // The file is broken after load and before the trigger, so only the check reads the broken
      // state.
      Files.write(new File(_logs, "installer/installer-state.json").toPath(), "{".getBytes());
      plugin.triggerUpdateCheck();
      await(() -> !plugin.isRunningUpdateCheck());

      assertTrue(emitted(UpdateCheckFailedEvent.class));
      // A failed check is expected to be reported twice: as an event and as a HANDLE_EXCEPTION
      // notification.
      assertTrue(sent("HANDLE_EXCEPTION"));
   }

   @Test
   void installLogsTheUpdatesAndAsksForARestart() throws Exception {
      final InstallerIntegrationPlugin plugin = load();
      plugin.triggerUpdateCheck();
      // The install is started without waiting for the check; the test still expects both packages
      // to be installed and a restart to be asked for.
      plugin.installUpdates();
      await(() -> sent("RESTART"));

      final List<InstalledUpdates> log = plugin.getInstalledUpdateLog();
      assertEquals(1, log.size());
      assertEquals(ImmutableSet.of("cattura-capturecast-platform", "cattura-ldap-plugin"),
         log.get(0).getUpdates().stream().map(update -> update.getPackage().getPackage()).collect(Collectors.toSet()));
      assertNull(plugin.getFoundUpdates());
      assertTrue(emitted(UpdatesInstalledEvent.class));
      // After a successful install, read-only mode is expected to stay on until the restart. After
      // a failed install, it is expected to be off again.
      assertTrue(_host.getApplicationStatus().isReadonlyMode());
   }

   @Test
   void failedInstallIsNotLoggedAndLeavesReadonlyMode() throws Exception {
      final InstallerIntegrationPlugin plugin = load();
      Files.write(new File(_logs, "installer/installer-state.json").toPath(), "{".getBytes());
      plugin.installUpdates();
      // This waits until the plug-in stops postponing restarts, which is taken as the end of the
      // failed install.
      await(() -> !_host.announceRestart(plugin));

      assertTrue(plugin.getInstalledUpdateLog().isEmpty());
      assertFalse(emitted(UpdatesInstalledEvent.class) || sent("RESTART"));
      assertFalse(_host.getApplicationStatus().isReadonlyMode());
   }

   @Test
   void restartIsPostponedWhileACheckOrInstallRuns() throws Exception {
      final InstallerIntegrationPlugin plugin = load();
      // An idle plug-in does not postpone.
      assertFalse(_host.announceRestart(plugin));

      plugin.triggerUpdateCheck();
      // A running check postpones the restart; further down, a running install does too.
      assertTrue(_host.announceRestart(plugin));
      await(() -> !plugin.isRunningUpdateCheck());

      plugin.installUpdates();
      assertTrue(_host.announceRestart(plugin));
      await(() -> !_host.announceRestart(plugin));
   }

   @Test
   void savedCheckResultOutlivesARestartUnlessSavingIsOff() throws Exception {
      final InstallerIntegrationPlugin first = load();
      first.triggerUpdateCheck();
      await(() -> !first.isRunningUpdateCheck());
      // A second plug-in loaded into the same host sees the first one's result, because the host
      // hands every load the same data store.
      assertEquals(first.getFoundUpdates(), load().getFoundUpdates());

      // The host keeps user setting values across loads, so this setting reaches the next plug-in.
      _host.getUserSettings().set(SettingNames.SAVE_UPDATE_CHECK_RESULTS, "false");
      final InstallerIntegrationPlugin unsaved = load();
      assertNull(unsaved.getFoundUpdates());
      unsaved.triggerUpdateCheck();
      await(() -> !unsaved.isRunningUpdateCheck());
      // With saving off, the test expects no result to be kept even right after a check.
      assertNull(unsaved.getFoundUpdates());
   }

   @Test
   void scheduledChecksRunUntilDisabled() throws Exception {
      // This iCalendar rule fires every second, so checks start after load without
      // triggerUpdateCheck being called.
      _host.getUserSettings().set(SettingNames.UPDATE_CHECK_SCHEDULE, "FREQ=SECONDLY;INTERVAL=1");
      final InstallerIntegrationPlugin plugin = load();
      await(() -> plugin.getFoundUpdates() != null);

      _host.getUserSettings().set(SettingNames.UPDATE_CHECK_ENABLED, "false");
      // A cycle under way when the checks were disabled may still trigger one last check.
      Thread.sleep(1000);
      await(() -> !plugin.isRunningUpdateCheck());
      // The result is cleared after the last check. Two further seconds span two intervals, so a
      // check still running on schedule would bring a result back.
      plugin.forgetUpdateCheckResult();
      Thread.sleep(2000);
      assertNull(plugin.getFoundUpdates());
   }

   @Test
   void fakeUpdatesGiveTheFixedList() throws Exception {
      _host.getSystemSettings().set(SettingNames.ENABLE_FAKE_UPDATES, "true");
      final UpdateCheckResult found = load().getFoundUpdates();
      // With fake updates on, the result is present right after load, and the capturecast group
      // holds 12 entries.
      assertEquals(12, found.getUpdates().get("capturecast").size());
   }

   private InstallerIntegrationPlugin load() throws Exception {
      final InstallerIntegrationPlugin plugin = new InstallerIntegrationPlugin();
      _host.load(plugin);
      return plugin;
   }

   private boolean sent(final String notification) {
      // This matches notifications by name, such as RESTART or HANDLE_EXCEPTION.
      return _host.getNotifications().stream().anyMatch(sent -> sent.getName().equals(notification));
   }

   private boolean emitted(final Class<?> eventType) {
      // This matches emitted events by the class of the notification body.
      return _host.getNotifications().stream().anyMatch(sent -> eventType.isInstance(sent.getBody()));
   }

   private static void await(final Callable<Boolean> condition) throws Exception {
      // The ten-second deadline bounds each wait; the loop polls every 50 ms.
      final long deadline = System.currentTimeMillis() + 10000;
      while (!condition.call()) {
         assertTrue(System.currentTimeMillis() < deadline, "timed out");
         Thread.sleep(50);
      }
   }
}
