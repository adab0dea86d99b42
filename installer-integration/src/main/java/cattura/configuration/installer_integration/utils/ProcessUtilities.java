/*
 * Builds the command to run a process with elevated rights by prefixing its command line with sudo
 * -n, or returns the process unchanged when no sudo is found; the sudo lookup runs at most once
 * and is then memoized.
 */
package cattura.configuration.installer_integration.utils;

import cattura.utils.io.ProcessHelper;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.util.List;

public class ProcessUtilities {
  /**
   * The check counts sudo as available only if running which sudo prints output; an exception
   * while running it means no sudo.
   */
  private static final Supplier<Boolean> CAN_SUDO = Suppliers.memoize(() -> {
    try {
      return !new ProcessHelper("which").arg("sudo").call().isEmpty();
    } catch (Exception exception) {
      return false;
    }
  });

  public static ProcessHelper createPrivilegedProcess(ProcessHelper original) {
    if (!CAN_SUDO.get()) {
      return original;
    }

    // -n: fail instead of prompting for a password
    List<String> args = Lists.newArrayList("-n");
    // The original command line follows the -n flag, so sudo receives the whole command as its
    // arguments.
    args.addAll(original.commandLine());

    return new ProcessHelper("sudo").args(args.toArray(new String[0]));
  }
}
