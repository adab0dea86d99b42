// Stand-in for the maker's utility library: named settings, and listeners run after each change.
package cattura.utils.settings;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface Settings {

    Settings EMPTY = new Default();

    Optional<String> getString(String name);

    default Optional<Boolean> getBoolean(final String name) {
        return getString(name).map(Boolean::parseBoolean);
    }

    void onUpdate(Consumer<Settings> listener);

    class Default implements Settings {

        private final Map<String, String> _values;
        private final List<Consumer<Settings>> _listeners = new CopyOnWriteArrayList<>();

        public Default() {
            this(new ConcurrentHashMap<>());
        }

        /**
         * Over values that the host keeps, so that a plug-in loaded again finds them.
         */
        public Default(final Map<String, String> values) {
            _values = values;
        }

        @Override
        public Optional<String> getString(final String name) {
            return Optional.ofNullable(_values.get(name));
        }

        @Override
        public void onUpdate(final Consumer<Settings> listener) {
            _listeners.add(listener);
        }

        /**
         * Set by the host; each change runs the listeners.
         */
        public void set(final String name, final String value) {
            _values.put(name, value);
            _listeners.forEach(listener -> listener.accept(this));
        }
    }
}
