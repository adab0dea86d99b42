// Stand-in for the host agent's data storage proxy and the key-value store that it hands each
// plug-in. Store.WithMap keeps each value as JSON text in the given map.
package cattura.agents.configuration.model.proxies;

import cattura.utils.parsing.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DataStorageProxy extends Proxy {

    public static final String NAME = DataStorageProxy.class.getName();

    public DataStorageProxy() {
        super(NAME);
    }

    public interface Store {

        <T> Optional<T> get(String key, Class<T> type);

        void set(String key, Object value);

        void remove(String key);

        /**
         * Values whose keys match the pattern, where "*" stands for any run of characters and
         * every other character stands for itself.
         */
        <T> List<T> select(String pattern, Class<T> type);

        class WithMap implements Store {

            private final Map<String, String> _map;

            public WithMap(final Map<String, String> map) {
                _map = map;
            }

            @Override
            public synchronized <T> Optional<T> get(final String key, final Class<T> type) {
                return Optional.ofNullable(_map.get(key)).map(text -> read(text, type));
            }

            @Override
            public synchronized void set(final String key, final Object value) {
                try {
                    _map.put(key, JSON.Default.MAPPER.writeValueAsString(value));
                } catch (final IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }

            @Override
            public synchronized void remove(final String key) {
                _map.remove(key);
            }

            @Override
            public synchronized <T> List<T> select(final String pattern, final Class<T> type) {
                final Pattern keys = Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
                return _map.entrySet().stream()
                    .filter(entry -> keys.matcher(entry.getKey()).matches())
                    .map(entry -> read(entry.getValue(), type))
                    .collect(Collectors.toList());
            }

            private static <T> T read(final String text, final Class<T> type) {
                try {
                    return JSON.Default.MAPPER.readValue(text, type);
                } catch (final IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        }
    }
}
