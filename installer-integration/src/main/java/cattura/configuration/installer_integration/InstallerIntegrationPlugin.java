/*
 * Exposes update checking, update installation and licensing as services of a loadable plugin,
 * using an injected facade, settings and data store. On load it creates the installer and picks
 * either Updater or FakeUpdater from a system setting. It also schedules recurring update checks
 * from user settings and rebuilds that schedule whenever user settings change. Checks and installs
 * go to one single-thread executor, so they run one at a time in submission order, and their
 * futures tell whether either is still running. A pending system restart is postponed while either
 * task is in progress.
 */
package cattura.configuration.installer_integration;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.vos.events.internal.ImminentRestartEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.configuration.installer_integration.helpers.CycleOnRecurrenceListener;
import cattura.configuration.installer_integration.utils.ICalendarRecurrenceUtils;
import cattura.configuration.installer_integration.vos.InstalledUpdates;
import cattura.configuration.installer_integration.vos.Registration;
import cattura.configuration.installer_integration.vos.UpdateCheckResult;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

@PluginImplementation
public class InstallerIntegrationPlugin implements Plugin {

   public static final String NAME = InstallerIntegrationPlugin.class.getName();

   public static final class SettingNames {
      public static final String UPDATE_CHECK_ENABLED = "update-check-enabled";
      public static final String UPDATE_CHECK_SCHEDULE = "update-check-schedule";
      public static final String SAVE_UPDATE_CHECK_RESULTS = "save-update-check-results";

      /**
       * Read from system settings, not user settings, and only when the plugin loads.
       */
      public static final String ENABLE_FAKE_UPDATES = "enable-fake-updates";


      private SettingNames() {
      }
   }

   public static final class SettingDefaults {
      public static final boolean UPDATE_CHECK_ENABLED = true;
      /**
       * An iCalendar recurrence rule; the default asks for a daily run at hour 0.
       */
      public static final String UPDATE_CHECK_SCHEDULE = "FREQ=DAILY;BYHOUR=0";
      public static final boolean SAVE_UPDATE_CHECK_RESULTS = true;
      public static final boolean ENABLE_FAKE_UPDATES = false;


      private SettingDefaults() {
      }
   }

   private static final String[] ALLOWED_ROLES = new String[] {"Administrator"};
   private static final String PERMISSION = "install updates";


   /**
    * Static, so the logger and info are shared by every instance; onLoad dereferences it straight
    * away.
    */
   @Inject.Info
   public static PluginInfo.Configuration _info;

   @Inject.Facade
   private Facade _facade;

   private CaptureCastInstaller _installer;

   @Inject.UserSettings
   private Settings _userSettings = new Settings.Default();

   @Inject.SystemSettings
   private Settings _systemSettings = new Settings.Default();

   @Inject.DataStore
   private DataStorageProxy.Store _store = new DataStorageProxy.Store.WithMap(Maps.newLinkedHashMap());

   private File _installerLogsDir;

   /**
    * Volatile because it is written both by service calls and by the scheduled cycle's thread, and
    * read from the restart handler. It is null until the first check.
    */
   private volatile ListenableFuture<UpdateCheckResult> _currentUpdateCheck;
   private final Runner _updateCheckRunner = new Runner.Atomic("Update checker thread", true);
   private Runner.Listener _updateChecker;

   private volatile ListenableFuture<InstalledUpdates> _updateInstallTask;

   /**
    * One daemon thread serves both checks and installs. An install submitted during a check waits
    * behind it, and the thread does not keep the JVM alive.
    */
   private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Installer Integration Plugin executor thread %d").build()
   ));

   private Updater _updater;

   @On.Load
   public void onLoad() {
      _info.getLogger().log(Level.INFO, "Installer Integration Plugin loaded");
      // Each user settings change re-runs configureUpdateChecker, which replaces the old schedule
      // with one built from the new values.
      _userSettings.onUpdate(settings -> configureUpdateChecker());

      final EnvironmentProxy environment = (EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME);
      _installerLogsDir = new File(environment.getLogPath(), "installer");
      // The mkdirs result is ignored; it also returns false when the directory already exists.
      _installerLogsDir.mkdirs();

      _installer = new CaptureCastInstaller(_installerLogsDir, _info.getLogger());

      // The setting is read only here, so the choice holds until the next load.
      if (areFakeUpdatesEnabled()) {
         _updater = new FakeUpdater(_facade);
      } else {
         _updater = new Updater(_facade, _installer, _userSettings, _store);
      }

      configureUpdateChecker();
   }

   @Processor.Subscribe(type = ImminentRestartEvent.class)
   public void onSystemRestart(final ImminentRestartEvent event) {
      // Either condition alone postpones the restart; when both hold, only the update-check
      // message is logged.
      if (isRunningUpdateCheck()) {
         _info.getLogger().log(Level.INFO, "Maintenance postponed because an update check is in progress.");
         event.postpone();
      } else if (isInstallingUpdates()) {
         _info.getLogger().log(Level.INFO, "Maintenance postponed because an updates are currently being installed.");
         event.postpone();
      }
   }

   @Processor.Factory.Service(description = "Check for updates. If an update check is already running, will return the results of that check.")
   public void triggerUpdateCheck() throws Exception {
      // A check already in flight is left alone, and its result appears through getFoundUpdates
      // when it finishes. The future is not awaited, so failures surface only through the events
      // and notifications the updater sends.
      if (!isRunningUpdateCheck()) {
         _currentUpdateCheck = _executor.submit(_updater::checkForUpdates);
      }
   }

   @Processor.Factory.Service(description = "Get updates that were found. Does not trigger an update check. Returns null if there has not yet been an update check.")
   public UpdateCheckResult getFoundUpdates() {
      return _updater.getUpdateCheckResult();
   }

   @Processor.Factory.Service(description = "Forget currently stored update check result.")
   public void forgetUpdateCheckResult() {
      _updater.forgetUpdateCheckResult();
   }

   @Processor.Factory.Service(description = "Get a log of all updates done through CaptureCast.")
   public List<InstalledUpdates> getInstalledUpdateLog() {
      return _updater.getInstalledUpdateLog();
   }

   @Processor.Factory.Service(description = "Install all updates. Does not require an update check to be performed first.")
   public void installUpdates() throws Exception {
      // Each call submits another install; a new call replaces the tracked future, and the new
      // install queues behind any running task.
      _updateInstallTask = _executor.submit(_updater);
   }

   @Processor.Factory.Service(description = "Registers CaptureCast under the given license key. Throws error if CaptureCast is already registered or if key is invalid.")
   public Registration register(@Processor.Factory.Service.Parameter(name = "licenseKey") final String licenseKey) throws Exception {
      return _installer.register(licenseKey);
   }

   @Processor.Factory.Service(description = "Retrieves the license info.")
   public Registration getLicenseInfo() throws Exception {
      return _installer.getRegistration();
   }

   @Processor.Factory.Service(description = "Returns true if and only if there is an update check in progress.")
   public boolean isRunningUpdateCheck() {
      // Done covers success, failure and cancellation alike; null means no check has been
      // submitted since load.
      return _currentUpdateCheck != null && !_currentUpdateCheck.isDone();
   }

   @Processor.Factory.Service(description = "Returns the progress of the current install job, or null if there is none.")
   public CaptureCastInstaller.Progress getInstallProgress() {
      return _updater.getInstallProgress();
   }

   private void configureUpdateChecker() {
      // Removing the previous listener first keeps repeated calls from stacking schedules.
      _updateCheckRunner.unregister();
      if (!_userSettings.getBoolean(SettingNames.UPDATE_CHECK_ENABLED).orElse(SettingDefaults.UPDATE_CHECK_ENABLED)) {
         // When checking is disabled, the runner is stopped and no new listener is registered.
         _updateCheckRunner.requestShutdown();
         return;
      }
      String schedule = _userSettings.getString(SettingNames.UPDATE_CHECK_SCHEDULE).orElse(SettingDefaults.UPDATE_CHECK_SCHEDULE);
      // An empty stored value counts as unset, so "" falls back to the daily default.
      if (Strings.isNullOrEmpty(schedule)) {
         schedule = SettingDefaults.UPDATE_CHECK_SCHEDULE;
      }

      // Each recurrence only submits a check. An exception from submitting it goes to the
      // HANDLE_EXCEPTION notification instead of escaping onto the runner thread.
      _updateChecker = new CycleOnRecurrenceListener(new Runner.Listener.Mixin() {

         @Override
         public void onCycle() {
            try {
               triggerUpdateCheck();
            } catch (final Exception exception) {
               _facade.sendNotification("HANDLE_EXCEPTION", exception);
            }
         }

      }, ICalendarRecurrenceUtils.fromString(schedule));
      _updateCheckRunner.register(_updateChecker);

      _updateCheckRunner.requestStartup();
   }

   private boolean isInstallingUpdates() {
      // Same done-or-null rule as isRunningUpdateCheck, applied to the install future.
      return _updateInstallTask != null && !_updateInstallTask.isDone();
   }

   private boolean areFakeUpdatesEnabled() {
      return _systemSettings.getBoolean(SettingNames.ENABLE_FAKE_UPDATES).orElse(SettingDefaults.ENABLE_FAKE_UPDATES);
   }

}
