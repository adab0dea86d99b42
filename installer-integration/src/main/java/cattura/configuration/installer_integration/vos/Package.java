/*
 * Immutable package description made of a name, a description text and a version string, with
 * Lombok-generated getters, equals, hashCode and toString.
 */
package cattura.configuration.installer_integration.vos;

import lombok.Data;
import lombok.experimental.Accessors;

import java.beans.ConstructorProperties;

@Data
@Accessors(prefix = "_")
public class Package {
  private final String _package;
  private final String _description;
  private final String _version;

  /**
   * The packageName argument is exposed as property package, matching field _package and getter
   * getPackage.
   */
  @ConstructorProperties({"package", "description", "version"})
  public Package(String packageName, String description, String version) {
    _package = packageName;
    _description = description;
    _version = version;
  }
}
