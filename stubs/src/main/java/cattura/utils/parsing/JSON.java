// Stand-in for the maker's utility library: JSON parsing, handed on to Jackson.
package cattura.utils.parsing;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public interface JSON {

    <T> Result<T> parse(String text, Class<T> type);

    final class Result<T> {

        private final T _value;
        private final Exception _error;

        private Result(final T value, final Exception error) {
            _value = value;
            _error = error;
        }

        public T getOrRethrow() throws Exception {
            if (_error != null) {
                throw _error;
            }
            return _value;
        }
    }

    class Default implements JSON {

        public static final ObjectMapper MAPPER = new ObjectMapper();

        @Override
        public <T> Result<T> parse(final String text, final Class<T> type) {
            try {
                return new Result<>(MAPPER.readValue(text, type), null);
            } catch (final IOException exception) {
                return new Result<>(null, exception);
            }
        }
    }
}
