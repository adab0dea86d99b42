/*
 * Immutable value holding a long timestamp and a map from string keys to lists of Update values,
 * with Lombok-generated getters, equals, hashCode and toString.
 */
package cattura.configuration.installer_integration.vos;

import lombok.Data;
import lombok.experimental.Accessors;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

@Data
@Accessors(prefix = "_")
public class UpdateCheckResult {
  private final long _timestamp;
  /**
   * The map is stored as passed in, so its keys and iteration order come from the caller.
   */
  private final Map<String, List<Update>> _updates;

  @ConstructorProperties({"timestamp", "updates"})
  public UpdateCheckResult(long timestamp, Map<String, List<Update>> updates) {
    _timestamp = timestamp;
    _updates = updates;
  }
}
