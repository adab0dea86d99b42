/*
 * Immutable value linking a Package to a current and a new version string plus the list of Changes
 * entries, with Lombok getters, equals, hashCode and toString.
 */
package cattura.configuration.installer_integration.vos;

import lombok.Data;
import lombok.experimental.Accessors;

import java.beans.ConstructorProperties;
import java.util.List;

@Data
@Accessors(prefix = "_")
public class Update {
  private final Package _package;
  private final String _currentVersion;
  private final String _newVersion;
  private final List<Changes> _changes;

  /**
   * The updatePackage argument binds to property package, so the getter is getPackage.
   */
  @ConstructorProperties({"package", "currentVersion", "newVersion", "changes"})
  public Update(Package updatePackage, String currentVersion, String newVersion, List<Changes> changes) {
    _package = updatePackage;
    _currentVersion = currentVersion;
    _newVersion = newVersion;
    _changes = changes;
  }
}
