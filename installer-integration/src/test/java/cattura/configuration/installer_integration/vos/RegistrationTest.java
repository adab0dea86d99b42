/*
 * Tests Registration.fromReturnValue on a return value that has none of its keys.
 */
package cattura.configuration.installer_integration.vos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class RegistrationTest {

  @Test
  void missingKeysGetDefaults() {
    // An empty map stands for a reply without any registration data. Each date falls back to -1,
    // validity to false, the key to null and the fields to an empty map.
    Registration registration = Registration.fromReturnValue(Collections.emptyMap());
    assertEquals(-1, registration.getExpirationDate());
    assertEquals(-1, registration.getCreated());
    assertEquals(-1, registration.getActivated());
    assertFalse(registration.isValid());
    assertNull(registration.getKey());
    assertEquals(Collections.emptyMap(), registration.getFields());
  }
}
