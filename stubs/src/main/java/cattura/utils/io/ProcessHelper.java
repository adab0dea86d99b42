// Stand-in for the maker's utility library: runs a command line in a directory, hands each line
// of its stderr to a handler as it arrives, and returns its stdout.
package cattura.utils.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class ProcessHelper implements Cloneable {

    private List<String> _commandLine = new ArrayList<>();
    private File _directory;
    private Consumer<String> _errorLineHandler = line -> { };

    public ProcessHelper(final String command) {
        _commandLine.add(command);
    }

    public ProcessHelper arg(final String arg) {
        _commandLine.add(arg);
        return this;
    }

    public ProcessHelper args(final String... args) {
        _commandLine.addAll(Arrays.asList(args));
        return this;
    }

    public ProcessHelper directory(final File directory) {
        _directory = directory;
        return this;
    }

    public ProcessHelper onErrorLine(final Consumer<String> handler) {
        _errorLineHandler = handler;
        return this;
    }

    public List<String> commandLine() {
        return Collections.unmodifiableList(_commandLine);
    }

    /**
     * Runs the command line followed by the given arguments and returns all of stdout, whatever the
     * exit status. Throws when the command can't be started.
     */
    public String call(final String... more) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(_commandLine);
        command.addAll(Arrays.asList(more));
        final Process process = new ProcessBuilder(command).directory(_directory).start();
        process.getOutputStream().close();

        final Consumer<String> handler = _errorLineHandler;
        final Thread errorReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    handler.accept(line);
                }
            } catch (final IOException ignored) {
                // The process is gone; its remaining stderr is lost.
            }
        });
        errorReader.start();

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try (InputStream input = process.getInputStream()) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
        }
        process.waitFor();
        errorReader.join();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public ProcessHelper clone() {
        try {
            final ProcessHelper copy = (ProcessHelper) super.clone();
            copy._commandLine = new ArrayList<>(_commandLine);
            return copy;
        } catch (final CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
