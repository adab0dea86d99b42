// Stand-in for the host agent's event types, with the two that the plug-in uses.
package cattura.agents.configuration.model.vos.events;

public enum EventType {
    OTHER,
    OTHER_INTERNAL
}
