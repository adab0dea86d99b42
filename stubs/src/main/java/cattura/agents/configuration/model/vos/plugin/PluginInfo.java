// Stand-in for the host agent's plug-in information; Configuration is what the host injects.
package cattura.agents.configuration.model.vos.plugin;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.logging.Logger;

public class PluginInfo {

    @AllArgsConstructor
    @Getter
    public static class Configuration {

        private final Logger _logger;
    }
}
