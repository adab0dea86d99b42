// Stand-in for the host agent's environment proxy: tells plug-ins where the host keeps its logs.
package cattura.agents.configuration.model.proxies;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EnvironmentProxy extends Proxy {

    public static final String NAME = EnvironmentProxy.class.getName();

    @Getter
    private final String _logPath;

    public EnvironmentProxy(final String logPath) {
        super(NAME);
        _logPath = logPath;
    }
}
