/*
 * Immutable value pairing a long timestamp with a list of Update entries; the underscore prefix is
 * stripped, giving getTimestamp and getUpdates.
 */
package cattura.configuration.installer_integration.vos;

import lombok.Data;
import lombok.experimental.Accessors;

import java.beans.ConstructorProperties;
import java.util.List;

@Data
@Accessors(prefix = "_")
public class InstalledUpdates {
  private final long _timestamp;
  private final List<Update> _updates;

  /**
   * Property names let bean-aware deserializers construct it.
   */
  @ConstructorProperties({"timestamp", "updates"})
  public InstalledUpdates(long timestamp, List<Update> updates) {
    _timestamp = timestamp;
    _updates = updates;
  }
}
