/*
 * Immutable snapshot of registration data: three long timestamps, licensee, key, serial, email, a
 * validity flag, an update channel and an open map of extra fields. It can be built in two ways:
 * bean-aware deserializers use the annotated constructor with camelCase property names, and
 * fromReturnValue reads a loosely typed map keyed by snake_case names. Lombok adds getters without
 * the underscore, equals, hashCode and toString.
 */
package cattura.configuration.installer_integration.vos;

import com.google.common.base.MoreObjects;

import lombok.Data;
import lombok.experimental.Accessors;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.Map;

@Data
@Accessors(prefix = "_")
public class Registration {
  private final long _expirationDate;
  private final long _created;
  private final long _activated;
  private final String _licensedTo;
  private final String _key;
  private final String _serial;
  private final String _email;
  private final boolean _valid;
  private final String _updateChannel;
  private final Map<String, Object> _fields;

  @ConstructorProperties({
    "expirationDate",
    "created",
    "activated",
    "licensedTo",
    "key",
    "serial",
    "email",
    "valid",
    "updateChannel",
    "fields"
  })
  public Registration(
    long expirationDate,
    long created,
    long activated,
    String licensedTo,
    String key,
    String serial,
    String email,
    boolean valid,
    String updateChannel,
    Map<String, Object> fields) {

    _expirationDate = expirationDate;
    _created = created;
    _activated = activated;
    _licensedTo = licensedTo;
    _key = key;
    _serial = serial;
    _email = email;
    _valid = valid;
    _updateChannel = updateChannel;
    _fields = fields;
  }

  // Missing timestamps become -1, a missing validity flag false, missing fields an empty map
  @SuppressWarnings("unchecked")
  public static Registration fromReturnValue(Map<String, Object> result) {
    // Any Number subtype is accepted and narrowed with longValue, so an Integer 5 gives 5 and a
    // Double 5.7 gives 5; string entries have no default, so a missing key leaves null, and a
    // value of the wrong type throws ClassCastException.
    return new Registration(
      MoreObjects.firstNonNull((Number) result.get("expiration_date"), -1).longValue(),
      MoreObjects.firstNonNull((Number) result.get("created"), -1).longValue(),
      MoreObjects.firstNonNull((Number) result.get("activated"), -1).longValue(),
      (String) result.get("licensed_to"),
      (String) result.get("key"),
      (String) result.get("serial"),
      (String) result.get("email"),
      (Boolean) MoreObjects.firstNonNull(result.get("valid"), false),
      (String) result.get("update_channel"),
      MoreObjects.firstNonNull((Map<String, Object>) result.get("fields"), Collections.emptyMap()));
  }
}
