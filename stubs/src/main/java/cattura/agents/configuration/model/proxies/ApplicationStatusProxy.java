// Stand-in for the host agent's application status proxy: keeps whether the host is in read-only
// mode, and why.
package cattura.agents.configuration.model.proxies;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

@Getter
public class ApplicationStatusProxy extends Proxy {

    public static final String NAME = ApplicationStatusProxy.class.getName();

    private volatile boolean _readonlyMode;
    private volatile String _readonlyReason;

    public ApplicationStatusProxy() {
        super(NAME);
    }

    public void setReadonlyMode(final boolean readonlyMode, final String reason) {
        _readonlyMode = readonlyMode;
        _readonlyReason = reason;
    }
}
