/*
 * Drives the installer plug-in from a console. It builds a PluginHost over the log folder given as
 * the first argument and copies each later NAME=VALUE argument into the system settings before
 * loading the plug-in. It then runs one command per standard-input line until end of input. After
 * a restart that the plug-in does not postpone, a fresh plug-in instance is loaded into the same
 * host, which keeps user setting values across loads. An exception from a command is printed by
 * its message, and the loop goes on.
 */
package cattura.configuration.installer_integration.example;

import cattura.agents.configuration.PluginHost;
import cattura.configuration.installer_integration.InstallerIntegrationPlugin;
import cattura.utils.parsing.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Loads the plug-in into the host's stand-in, then reads commands from standard input, one a line:
 * "SERVICE [ARGS...]", "set NAME VALUE" (a user setting) or "restart". Program arguments: the log
 * folder, then system settings as NAME=VALUE.
 */
public class InstallerIntegrationExample {

    public static void main(final String[] args) throws Exception {
        // With no arguments at all, args[0] throws before anything is loaded.
        final PluginHost host = new PluginHost(new File(args[0]));
        for (final String setting : Arrays.copyOfRange(args, 1, args.length)) {
            // The limit of 2 keeps later '=' signs in the value, so "a=b=c" sets "a" to "b=c". An
            // argument with no '=' gives a one-element array, so nameAndValue[1] throws and ends
            // the program, because this loop is outside the try.
            final String[] nameAndValue = setting.split("=", 2);
            host.getSystemSettings().set(nameAndValue[0], nameAndValue[1]);
        }
        // The system settings are already filled here, so they are present while the plug-in's
        // load methods run.
        InstallerIntegrationPlugin plugin = new InstallerIntegrationPlugin();
        host.load(plugin);

        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            // An empty or blank line splits into one empty word, which no branch acts on. "set
            // NAME" without a value throws on words[2], and the catch below prints that error.
            final String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("set")) {
                    host.getUserSettings().set(words[1], words[2]);
                } else if (words[0].equals("restart")) {
                    final boolean postponed = host.announceRestart(plugin);
                    System.out.println(postponed ? "restart postponed" : "restarted");
                    if (!postponed) {
                        // A restart is imitated by replacing the instance. A postponed restart
                        // keeps the old plug-in and its running work.
                        plugin = new InstallerIntegrationPlugin();
                        host.load(plugin);
                    }
                } else if (!words[0].isEmpty()) {
                    // Any other first word names a service, and the remaining words are its
                    // arguments. The host passes an empty string for each parameter that has no
                    // word.
                    System.out.println(JSON.Default.MAPPER.writeValueAsString(host.call(plugin, words[0], Arrays.copyOfRange(words, 1, words.length))));
                }
            } catch (final Exception exception) {
                System.out.println(exception.getMessage());
            }
        }
    }
}
