// Stand-in for the host agent: builds the facade with the host's proxies, answers the notifications
// that plug-ins send, injects a plug-in's fields and loads it, calls its services and announces
// restarts to it.
package cattura.agents.configuration;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.internal.ImminentRestartEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;

import lombok.Getter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

@Getter
public class PluginHost extends Mediator {

    private static final AtomicInteger CORES = new AtomicInteger();

    private final Facade _facade = new Facade(PluginHost.class.getName() + CORES.incrementAndGet());
    private final ApplicationStatusProxy _applicationStatus = new ApplicationStatusProxy();
    private final DataStorageProxy.Store _store = new DataStorageProxy.Store.WithMap(new LinkedHashMap<>());
    /**
     * Kept across restarts; each loaded plug-in gets its own settings over these values.
     */
    private final Map<String, String> _userSettingValues = new ConcurrentHashMap<>();
    private Settings.Default _userSettings = new Settings.Default(_userSettingValues);
    private final Settings.Default _systemSettings = new Settings.Default();
    private final List<INotification> _notifications = new CopyOnWriteArrayList<>();

    public PluginHost(final File logPath) {
        super(PluginHost.class.getName());
        _facade.registerProxy(new EnvironmentProxy(logPath.getPath()));
        _facade.registerProxy(_applicationStatus);
        _facade.registerProxy(new DataStorageProxy());
        _facade.registerMediator(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {"EMIT_EVENT", "HANDLE_EXCEPTION", "RESTART"};
    }

    @Override
    public void handleNotification(final INotification notification) {
        _notifications.add(notification);
        if (notification.getBody() instanceof Event) {
            final Event event = (Event) notification.getBody();
            System.out.println("event " + event.getClass().getSimpleName() + ": " + event.getDescription()
                + (event.getExtendedDescription() == null ? "" : "\n  " + event.getExtendedDescription()));
        } else if (notification.getName().equals("HANDLE_EXCEPTION")) {
            System.out.println("exception: " + notification.getBody());
        } else if (notification.getName().equals("RESTART")) {
            System.out.println("restart asked for");
        }
    }

    public void load(final Plugin plugin) throws Exception {
        _userSettings = new Settings.Default(_userSettingValues);
        for (final Field field : plugin.getClass().getDeclaredFields()) {
            final Object value = field.isAnnotationPresent(Plugin.Inject.Info.class) ? new PluginInfo.Configuration(Logger.getLogger(plugin.getClass().getName()))
                : field.isAnnotationPresent(Plugin.Inject.Facade.class) ? _facade
                : field.isAnnotationPresent(Plugin.Inject.UserSettings.class) ? _userSettings
                : field.isAnnotationPresent(Plugin.Inject.SystemSettings.class) ? _systemSettings
                : field.isAnnotationPresent(Plugin.Inject.DataStore.class) ? _store
                : null;
            if (value != null) {
                field.setAccessible(true);
                field.set(plugin, value);
            }
        }
        for (final Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Plugin.On.Load.class)) {
                method.invoke(plugin);
            }
        }
    }

    /**
     * Calls the service of that name; a missing argument is passed as an empty string.
     */
    public Object call(final Plugin plugin, final String service, final String... args) throws Exception {
        for (final Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(service) && method.isAnnotationPresent(Processor.Factory.Service.class)) {
                final Object[] arguments = Arrays.copyOf(args, method.getParameterCount(), Object[].class);
                Arrays.setAll(arguments, i -> arguments[i] == null ? "" : arguments[i]);
                try {
                    return method.invoke(plugin, arguments);
                } catch (final InvocationTargetException exception) {
                    throw exception.getCause() instanceof Exception ? (Exception) exception.getCause() : exception;
                }
            }
        }
        throw new NoSuchMethodException("No service " + service);
    }

    /**
     * Returns whether the plug-in postponed the restart.
     */
    public boolean announceRestart(final Plugin plugin) throws Exception {
        final ImminentRestartEvent event = new ImminentRestartEvent();
        for (final Method method : plugin.getClass().getMethods()) {
            final Processor.Subscribe subscription = method.getAnnotation(Processor.Subscribe.class);
            if (subscription != null && subscription.type() == ImminentRestartEvent.class) {
                method.invoke(plugin, event);
            }
        }
        return event.isPostponed();
    }
}
