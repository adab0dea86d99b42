// Stand-in for the host agent's marker of internal events, and whether the user interface shows them.
package cattura.agents.configuration.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Internal {

    boolean userInterfaceEvent();
}
