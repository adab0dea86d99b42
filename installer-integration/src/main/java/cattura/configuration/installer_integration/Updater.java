/*
 * Runs update checks and installs through the installer and keeps their outcomes in the data
 * store, announcing each step through facade notifications. A check result is cached in memory and
 * saved under a fixed key when saving is enabled, and it is reloaded from the store on
 * construction. call is the install task submitted to the plugin's executor. It switches the
 * application to read-only, relays installer progress, records the installed set under a
 * timestamped key, clears the cached check result and asks for a restart.
 */
package cattura.configuration.installer_integration;

import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.configuration.installer_integration.events.UpdateCheckFailedEvent;
import cattura.configuration.installer_integration.events.UpdateInstalledEvent;
import cattura.configuration.installer_integration.events.UpdatesAvailableEvent;
import cattura.configuration.installer_integration.events.UpdatesInstalledEvent;
import cattura.configuration.installer_integration.vos.InstalledUpdates;
import cattura.configuration.installer_integration.vos.Update;
import cattura.configuration.installer_integration.vos.UpdateCheckResult;
import cattura.utils.settings.Settings;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class Updater implements Callable<InstalledUpdates> {

   /**
    * A single key, so each saved check overwrites the previous one.
    */
   private static final String UPDATE_CHECK_KEY = "updateCheckResult";

   private final DataStorageProxy.Store _store;
   private final Facade _facade;
   private final Settings _settings;
   private final CaptureCastInstaller _installer;
   private CaptureCastInstaller.Progress _installProgress;
   private UpdateCheckResult _updateCheckResult;

   public Updater(final Facade facade, final CaptureCastInstaller installer, final Settings settings, final DataStorageProxy.Store store) {
      _installer = installer;
      _store = store;
      _facade = facade;
      _settings = settings;

      // A null store skips loading, leaving the cached result null until a check runs.
      if (_store != null && willSaveUpdateCheckResult()) {
         _updateCheckResult = _store.get(UPDATE_CHECK_KEY, UpdateCheckResult.class).orElse(null);
      }
   }

   public UpdateCheckResult checkForUpdates() throws Exception {
      try {
         final Map<String, List<Update>> updates = _installer.checkForUpdates(false);

         final UpdateCheckResult result = new UpdateCheckResult(System.currentTimeMillis(), updates);
         // With saving off, neither the store nor the cached field is updated, so
         // getUpdateCheckResult keeps its earlier value, or null if there was none.
         if (willSaveUpdateCheckResult()) {
            _store.set(UPDATE_CHECK_KEY, result);
            _updateCheckResult = result;
         }

         // Sent even when the map is empty, so listeners learn that the check finished.
         _facade.sendNotification("EMIT_EVENT", new UpdatesAvailableEvent(result, true));
         return result;
      } catch (final Exception exception) {
         // The failure is reported as an event and to the exception handler. It is then rethrown,
         // so the executor's future completes exceptionally and isRunningUpdateCheck turns false.
         _facade.sendNotification("EMIT_EVENT", new UpdateCheckFailedEvent(exception));
         _facade.sendNotification("HANDLE_EXCEPTION", exception);
         throw exception;
      }
   }

   public void forgetUpdateCheckResult() {
      _updateCheckResult = null;
      _store.remove(UPDATE_CHECK_KEY);
   }

   public List<InstalledUpdates> getInstalledUpdateLog() {
      // Reads every record that call wrote under update[timestamp] keys and orders them oldest
      // first by their timestamps.
      return _store.select("update[*]", InstalledUpdates.class).stream().sorted((x, y) -> Long.compare(x.getTimestamp(), y.getTimestamp())).collect(Collectors.toList());
   }

   @Override
   public InstalledUpdates call() throws Exception {
      try {
         ((ApplicationStatusProxy) _facade.retrieveProxy(ApplicationStatusProxy.NAME)).setReadonlyMode(true, "Installing CaptureCast updates");
      } catch (final Throwable throwable) {
         throwable.printStackTrace();
      }

      final Set<Update> installedUpdates;
      try {
         // The callback stores each progress step before announcing it, so getInstallProgress
         // matches the latest event; the value stays set after the run ends.
         installedUpdates = _installer.installUpdates(progress -> {
            _installProgress = progress;
            _facade.sendNotification("EMIT_EVENT", new UpdateInstalledEvent(progress));
         });
      } catch (final Exception exception) {
         // No restart follows a failed install, so read-only mode is cleared here.
         ((ApplicationStatusProxy) _facade.retrieveProxy(ApplicationStatusProxy.NAME)).setReadonlyMode(false, null);
         throw exception;
      }
      final long timestamp = System.currentTimeMillis();
      final InstalledUpdates installedUpdatesRecord = new InstalledUpdates(timestamp, ImmutableList.copyOf(installedUpdates));
      // The key embeds the millisecond timestamp, so 1000 gives update[1000], which the update[*]
      // pattern in getInstalledUpdateLog matches.
      _store.set(String.format("update[%d]", timestamp), installedUpdatesRecord);

      // The installed updates are no longer pending, so both the cached and the stored check
      // results are cleared.
      forgetUpdateCheckResult();

      _facade.sendNotification("EMIT_EVENT", new UpdatesInstalledEvent(installedUpdatesRecord));
      // Read-only mode is not cleared after a successful install. The restart comes right after the
      // final event.
      _facade.sendNotification("RESTART");

      return installedUpdatesRecord;
   }

   private boolean willSaveUpdateCheckResult() {
      return _settings.getBoolean(InstallerIntegrationPlugin.SettingNames.SAVE_UPDATE_CHECK_RESULTS).orElse(InstallerIntegrationPlugin.SettingDefaults.SAVE_UPDATE_CHECK_RESULTS);
   }

   public CaptureCastInstaller.Progress getInstallProgress() {
      return _installProgress;
   }

   public UpdateCheckResult getUpdateCheckResult() {
      return _updateCheckResult;
   }

}
