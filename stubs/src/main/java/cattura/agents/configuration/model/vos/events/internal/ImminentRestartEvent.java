// Stand-in for the host agent's announcement of a restart, which a plug-in may postpone.
package cattura.agents.configuration.model.vos.events.internal;

import lombok.Getter;

public class ImminentRestartEvent {

    @Getter
    private volatile boolean _postponed;

    public void postpone() {
        _postponed = true;
    }
}
