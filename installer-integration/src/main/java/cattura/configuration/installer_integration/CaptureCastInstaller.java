/*
 * Drives an external installer command that answers in JSON, and exposes update checks, update
 * installation with progress reporting, and license registration. Requests go through the single
 * preconfigured _installerCommand. callSilent adds a log-file argument, and call parses the JSON
 * reply and turns an "err" object into an exception via exceptionFromRetval. performInstall
 * instead reads the command's error lines as they arrive and passes each one through the shared
 * AptOutputParser. It turns recognised package lists and operations into Progress callbacks and
 * builds the set of installed updates from them.
 */
package cattura.configuration.installer_integration;

import cattura.configuration.installer_integration.helpers.AptOutputParser;
import cattura.configuration.installer_integration.helpers.AptOutputParser.AptOperation;
import cattura.configuration.installer_integration.helpers.AptOutputParser.AptPackageList;
import cattura.configuration.installer_integration.utils.ProcessUtilities;
import cattura.configuration.installer_integration.vos.Changes;
import cattura.configuration.installer_integration.vos.Package;
import cattura.configuration.installer_integration.vos.Registration;
import cattura.configuration.installer_integration.vos.Update;
import cattura.utils.io.ProcessHelper;
import cattura.utils.parsing.JSON;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import lombok.Data;
import lombok.val;

import java.io.File;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CaptureCastInstaller {
    private final JSON _json = new JSON.Default();
    private final File _workingDir;
    /**
     * Every invocation carries --json because each reply is parsed as a JSON object; the
     * constructor sets the working directory and the error-line handler.
     */
    private final ProcessHelper _installerCommand = ProcessUtilities.createPrivilegedProcess(new ProcessHelper("cattura-capturecast-installer").arg("--json"));

    /**
     * Static and stateful: the parser remembers a pending package-list header between lines, so
     * installs through every instance feed the same parser.
     */
    private static final AptOutputParser PARSER = new AptOutputParser();

    public CaptureCastInstaller(File workingDir, Logger logger) {
        _workingDir = workingDir;
        _installerCommand.directory(_workingDir);
        // Except during performInstall, the installer's error-stream lines are only logged at info
        // level.
        _installerCommand.onErrorLine(logger::info);
    }

    /**
     * Returns the "check-updates" object of the reply, keyed as the installer keys it, with each
     * entry converted to an Update; passing false adds --nochangelog.
     */
    public Map<String, List<Update>> checkForUpdates(boolean includeChangelogs) throws Exception {
        val command = Lists.<String>newArrayList("--check-updates");
        if (!includeChangelogs) {
            command.add("--nochangelog");
        }
        
        val retval = callSilent(command.toArray(new String[command.size()]));
        // Keys come from a map's entry set, so they are unique and Collectors.toMap cannot meet a
        // duplicate key.
        return ((Map<String, List<Map<String, Object>>>)retval.get("check-updates")).entrySet().stream()
            .map(entry ->
                new AbstractMap.SimpleEntry<>(
                    entry.getKey(),
                    entry.getValue().stream().map(parsed -> {
                        val packageData = (Map<String, Object>)parsed.get("package");
                        // When an entry has no "changes" list, the Update's changes stay null
                        // rather than empty.
                        val changeData = (List<Map<String, Object>>)parsed.get("changes");
                        return new Update(
                            new Package(
                                (String)packageData.get("package"),
                                (String)packageData.get("description"),
                                (String)packageData.get("version")
                            ),
                            (String)parsed.get("current_version"),
                            (String)parsed.get("new_version"),
                            (changeData != null) ?
                                changeData.stream().map(changeEntry -> new Changes(
                                    (String)changeEntry.get("version"),
                                    (List<String>)changeEntry.get("changes")
                                )).collect(Collectors.toList()) :
                                null
                        );
                    }).collect(Collectors.toList())
                )
            )
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    /**
     * --norestart is always passed; the result holds only packages seen being set up, as collected
     * by performInstall.
     */
    public Set<Update> installUpdates(Consumer<Progress> callback) throws Exception {
        return performInstall(new String[] {"--perform-updates", "--norestart"}, callback);
    }

    public Registration register(String licenseKey) throws Exception {
        // Rejected before any process is started.
        if (Strings.isNullOrEmpty(licenseKey)) {
            throw new IllegalArgumentException("Empty or null licenseKey");
        }
        return Registration.fromReturnValue((Map<String, Object>)callSilent("--register", "--key", licenseKey).get("register"));
    }

    public Registration getRegistration() throws Exception {
        return Registration.fromReturnValue((Map<String, Object>)callSilent("--get-registration-info").get("get-registration-info"));
    }

    /**
     * Appends the log-file arguments after the caller's, e.g. ("--get-registration-info") becomes
     * ("--get-registration-info", "--logfile", "/dev/null").
     */
    private Map<String, Object> callSilent(String... command) throws Exception {
        val args = Lists.newArrayList(command);
        args.add("--logfile");
        args.add("/dev/null");
        return call(args.toArray(new String[args.size()]));
    }

    private Map<String, Object> call(String... command) throws Exception {
        // A reply that fails to parse is rethrown; a parsed reply with an "err" key becomes an
        // Exception even if other keys are present.
        val retval = _json.parse(_installerCommand.call(command), Map.class).getOrRethrow();
        if (retval.containsKey("err")) {
            throw exceptionFromRetval((Map<String, Object>)retval.get("err"));
        }
        return retval;
    }

    private Set<Update> performInstall(String[] command, Consumer<Progress> callback) throws Exception {
        // These three are written from inside the error-line lambda, so they must be effectively
        // final holders; the AtomicInteger serves as a mutable counter.
        val packageNames = Sets.<String>newHashSet();
        val performedOperations = new AtomicInteger();
        val installedUpdates = Sets.<Update>newHashSet();

        // Error lines are fed to the parser as they arrive; the handler is set on a clone of
        // _installerCommand rather than on the field.
        val retval = _json.parse(_installerCommand.clone().onErrorLine(
            line -> PARSER.apply(line).ifPresent(output -> {
                if (output instanceof AptPackageList) {
                    packageNames.addAll(((AptPackageList)output).getPackageNames());
                } else if (output instanceof AptOperation) {
                    val operation = (AptOperation)output;
                    // GETTING lines do not count toward progress; the divisor below allows two
                    // counted operations per listed package.
                    if (operation.getType() != AptOperation.Type.GETTING) {
                        performedOperations.incrementAndGet();
                    }

                    val pkg = operation.getPackage();
                    // An operation line carries only one version, so it is used as both current
                    // and new version, with no changelog.
                    val update = new Update(
                        pkg,
                        pkg.getVersion(),
                        pkg.getVersion(),
                        Collections.EMPTY_LIST
                    );
                    
                    if (operation.getType() == AptOperation.Type.SETTING_UP) {
                        installedUpdates.add(update);
                    }

                    // Progress is counted operations over twice the listed packages: with 3
                    // packages listed and 4 unpacking or setting-up lines seen, it is 4 / 6 ≈
                    // 0.67. A callback fires for every operation line, GETTING included.
                    callback.accept(new Progress(
                        update,
                        (double)performedOperations.get() / (packageNames.size() * 2),
                        operation.getMessage()
                    ));
                }
            })
        ).call(command), Map.class).getOrRethrow();
        // Checked only after the process finishes, so callbacks may already have fired for a
        // failed run.
        if (retval.containsKey("err")) {
            throw exceptionFromRetval((Map<String, Object>)retval.get("err"));
        }

        // Update's equality decides whether repeated setting-up lines for the same package
        // collapse into one entry.
        return ImmutableSet.copyOf(installedUpdates);
    }

    private static Exception exceptionFromRetval(Map<String, Object> retval) {
        // Builds "type: message", or just the type when message is null or empty; e.g. type "X"
        // and message "m" give "CaptureCast Installer exited with error X: m".
        String error = (String)retval.get("type");
        val message = (String)retval.get("message");
        if (!Strings.isNullOrEmpty(message)) {
            error += ": " + message;
        }
        return new Exception("CaptureCast Installer exited with error " + error);
    }

    @Data
    public static class Progress {
        private final Update _update;
        private final double _progress;
        private final String _message;
    }
}
