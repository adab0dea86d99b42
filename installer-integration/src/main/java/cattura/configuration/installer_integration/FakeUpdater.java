/*
 * Stands in for the real updater with a canned list of twelve updates, so the update flow can run
 * without an installer or a data store. checkForUpdates and getUpdateCheckResult return the same
 * fixed result, built once at construction, and forgetting it has no effect. call walks that list
 * on the calling thread, pausing ten seconds before each entry and publishing a progress event
 * after each one. It then records the run in an in-memory log and emits a completion event. Unlike
 * the base class, it clears read-only mode itself and sends no restart notification.
 */
package cattura.configuration.installer_integration;

import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.configuration.installer_integration.events.UpdateInstalledEvent;
import cattura.configuration.installer_integration.events.UpdatesInstalledEvent;
import cattura.configuration.installer_integration.vos.InstalledUpdates;
import cattura.configuration.installer_integration.vos.Package;
import cattura.configuration.installer_integration.vos.Update;
import cattura.configuration.installer_integration.vos.UpdateCheckResult;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class FakeUpdater extends Updater {

   /**
    * Each run of call appends one record. The log is kept only in memory, so it starts empty on
    * each construction, and getInstalledUpdateLog hands out a snapshot copy.
    */
   private final List<InstalledUpdates> _updateLog = Lists.newArrayList();
   /**
    * This result is built once and never replaced, so every check returns the same object carrying
    * the construction timestamp; call flattens all of its lists into one install sequence.
    */
   private final UpdateCheckResult _updateCheckResult = new UpdateCheckResult(System.currentTimeMillis(), ImmutableMap.of("capturecast", ImmutableList.of(
      new Update(new Package("cattura-capturecast-platform", "CaptureCast Platform", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-kaltura-plugin", "Kaltura Publishing Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-kaltura-scheduler-plugin", "Kaltura Scheduler Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-ldap-plugin", "LDAP Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-live-preview-plugin", "Live Preview Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-log-downloader-plugin", "Log Downloader Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-media-clipper-plugin", "Media Clipper Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-panopto-plugin", "Panopto Publishing Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-panopto-scheduler-plugin", "Panopto Scheduler plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-rev-platform", "Rev Transcript Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-amazon-transcribe-plugin", "Amazon Transcript Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST),
      new Update(new Package("cattura-opencast-publishing-plugin", "Opencast Publishing Plugin", "5.1.0"), "5.0.0", "5.1.0", Collections.EMPTY_LIST)
   )));

   /**
    * Pause before each simulated install; with twelve updates, a full run takes about two minutes.
    */
   private final Duration _interval = Duration.of(10, ChronoUnit.SECONDS);
   private final Facade _facade;
   /**
    * Null except while call is running, when it holds the latest step's progress.
    */
   private CaptureCastInstaller.Progress _installProgress;

   public FakeUpdater(final Facade facade) {
      // The parent gets no installer and no store. Every public method that would use them is
      // overridden here, and the parent constructor skips loading a saved result because the store
      // is null.
      super(facade, null, Settings.EMPTY, null);
      _facade = facade;
   }

   @Override
   public UpdateCheckResult checkForUpdates() {
      return getUpdateCheckResult();
   }

   /**
    * Keeping the canned result means the same updates are offered again after every fake install.
    */
   @Override
   public void forgetUpdateCheckResult() {
      // does nothing
   }

   @Override
   public List<InstalledUpdates> getInstalledUpdateLog() {
      return ImmutableList.copyOf(_updateLog);
   }

   @Override
   public InstalledUpdates call() {
      // Read-only mode is best effort: a failure to switch it on or off is only printed, and the
      // simulated install goes ahead.
      final ApplicationStatusProxy statusProxy = (ApplicationStatusProxy) _facade.retrieveProxy(ApplicationStatusProxy.NAME);
      try {
         statusProxy.setReadonlyMode(true, "Installing CaptureCast updates");
      } catch (final Throwable throwable) {
         throwable.printStackTrace();
      }
      // Flattens the map's lists into one ordered list; the timestamp marks when the run started,
      // not when it ended.
      final InstalledUpdates installedUpdates = new InstalledUpdates(System.currentTimeMillis(), _updateCheckResult.getUpdates().entrySet().stream().flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList()));
      final int totalUpdates = installedUpdates.getUpdates().size();
      for (int i = 0; i < totalUpdates; i++) {
         Time.safeSleep(_interval);
         final Update update = installedUpdates.getUpdates().get(i);
         // The fraction is steps done over the total, so with 12 updates the first step reports
         // 1/12 ≈ 0.083 and the last reports exactly 1.0; i + 1.0d forces floating-point division.
         _installProgress = new CaptureCastInstaller.Progress(update, (i + 1.0d) / totalUpdates, "Updated package: " + update.getPackage().getPackage() + " -> " + update.getNewVersion());
         _facade.sendNotification("EMIT_EVENT", new UpdateInstalledEvent(_installProgress));
      }
      try {
         statusProxy.setReadonlyMode(false, null);
      } catch (final Throwable throwable) {
         throwable.printStackTrace();
      }
      // The record is logged only after every step. Progress is cleared before the final event, so
      // getInstallProgress returns null once the completion event goes out.
      _updateLog.add(installedUpdates);
      _installProgress = null;
      _facade.sendNotification("EMIT_EVENT", new UpdatesInstalledEvent(installedUpdates));
      return installedUpdates;
   }

   @Override
   public UpdateCheckResult getUpdateCheckResult() {
      return _updateCheckResult;
   }

   @Override
   public CaptureCastInstaller.Progress getInstallProgress() {
      return _installProgress;
   }

}
