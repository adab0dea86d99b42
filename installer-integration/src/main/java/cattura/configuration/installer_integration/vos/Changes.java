/*
 * Immutable value holding a version string with its list of change descriptions; Lombok supplies
 * getVersion, getChanges, equals, hashCode and toString.
 */
package cattura.configuration.installer_integration.vos;

import lombok.Data;
import lombok.experimental.Accessors;

import java.beans.ConstructorProperties;
import java.util.List;

@Data
@Accessors(prefix = "_")
public class Changes {
  private final String _version;
  private final List<String> _changes;

  /**
   * Lets bean-aware deserializers map properties to constructor arguments.
   */
  @ConstructorProperties({"version", "changes"})
  public Changes(String version, List<String> changes) {
    _version = version;
    _changes = changes;
  }
}
