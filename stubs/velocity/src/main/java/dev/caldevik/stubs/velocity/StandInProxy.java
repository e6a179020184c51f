/*
 * Stand-in for the Velocity proxy, which no registry serves. It plays the host's part and no more:
 * it loads the plug-ins found through each velocity-plugin.json on its class path, builds their
 * main classes with Guice, fires their events, and runs console lines through their commands.
 * `join NAME [PERMISSION...]` stands in for a player joining, since no real player can connect, and
 * `as NAME COMMAND...` runs a command as that player.
 */
package dev.caldevik.stubs.velocity;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.plugin.meta.PluginDependency;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, PluginManager, CommandManager, ProxyConfig {

    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    private final Consumer<String> out;
    private final List<Container> plugins = new ArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final ConsoleCommandSource console = new Console();

    /** @param out where the console and the players' screens print */
    public StandInProxy(Consumer<String> out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(System.out::println);
        proxy.loadPlugins();
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !proxy.console(line)) break;
        }
        proxy.fire(new ProxyShutdownEvent());
        System.exit(0);
    }

    /** Builds the main class of each plug-in whose velocity-plugin.json is on the class path. */
    public void loadPlugins() throws IOException, ClassNotFoundException {
        Enumeration<URL> found = StandInProxy.class.getClassLoader().getResources("velocity-plugin.json");
        while (found.hasMoreElements()) {
            Description d;
            try (Reader r = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                d = new Gson().fromJson(r, Description.class);
            }
            Path dataDirectory = Paths.get("plugins", d.id).toAbsolutePath();
            // Only ProxyServer, the Logger and the data folder can be injected here, while
            // Velocity's injector also supplies the plug-in's container and description and the
            // proxy's managers.
            Injector injector = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(d.id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            });
            // Plug-ins are built in the order the class loader lists their files, and dependencies
            // are neither checked nor used for ordering, unlike Velocity, which sorts plug-ins by
            // their dependencies.
            plugins.add(new Container(d, injector.getInstance(Class.forName(d.main))));
        }
    }

    /** Calls each plug-in's {@link Subscribe} methods that take this event. */
    public void fire(Object event) {
        // Each subscriber runs in turn on the calling thread, and fire returns once all have
        // finished, whereas Velocity's event manager runs handlers on its own threads and returns
        // a future.
        for (Container c : plugins) {
            for (Method m : c.instance.getClass().getMethods()) {
                if (!m.isAnnotationPresent(Subscribe.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(c.instance, event);
                } catch (InvocationTargetException e) {
                    LOG.error("{} failed to handle {}", c.description.id, event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs one console line; false when it asks the proxy to shut down. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("shutdown")) return false;
        if (words[0].equals("join") && words.length > 1) {
            Player player = new StandInPlayer(words[1], Set.copyOf(Arrays.asList(words).subList(2, words.length)));
            // A second join with the same name replaces the earlier player, and nothing ever
            // removes a player, while Velocity drops a player who disconnects.
            players.put(words[1], player);
            fire(new PostLoginEvent(player));
        } else if (words[0].equals("as") && words.length > 2) {
            Player player = players.get(words[1]);
            if (player == null) out.accept("No player named " + words[1] + " has joined.");
            else run(player, line.trim().split("\\s+", 3)[2]);
        } else {
            run(console, line);
        }
        return true;
    }

    private void run(CommandSource source, String commandLine) {
        if (!executeImmediatelyAsync(source, commandLine).join()) {
            out.accept("Unknown command: " + commandLine.trim().split("\\s+")[0]);
        }
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    // ProxyServer

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        // A fixed name and version, whatever the build, where Velocity reports its own
        // implementation's values.
        return new ProxyVersion("Velocity stand-in", "1.0.0");
    }

    @Override
    public int getShowMaxPlayers() {
        // This comes from the velocity.show-max-players system property, or 500 if it is unset,
        // where Velocity reads show-max-players from its velocity.toml.
        return Integer.getInteger("velocity.show-max-players", 500);
    }

    // PluginManager

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.stream().filter(c -> c.instance == instance).<PluginContainer>map(c -> c).findFirst();
    }

    @Override
    public Collection<PluginContainer> getPlugins() {
        return new ArrayList<>(plugins);
    }

    // CommandManager

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new Meta(alias.toLowerCase(Locale.ROOT));
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Any Command that is not a SimpleCommand fails this cast, while Velocity also registers
        // Brigadier and raw commands.
        commands.put(((Meta) meta).alias, (SimpleCommand) command);
    }

    /** Runs on another thread, as the proxy does, so a command may close what asked for it. */
    @Override
    public CompletableFuture<Boolean> executeImmediatelyAsync(CommandSource source, String commandLine) {
        return CompletableFuture.supplyAsync(() -> {
            String[] words = commandLine.trim().split("\\s+");
            SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
            if (command == null) return false;
            String[] arguments = Arrays.copyOfRange(words, 1, words.length);
            command.execute(new SimpleCommand.Invocation() {
                @Override
                public CommandSource source() {
                    return source;
                }

                @Override
                public String[] arguments() {
                    return arguments;
                }
            });
            return true;
        });
    }

    private record Meta(String alias) implements CommandMeta, CommandMeta.Builder {

        @Override
        public CommandMeta.Builder plugin(Object plugin) {
            // The plug-in is ignored here, while Velocity records it as the command's owner.
            return this;
        }

        @Override
        public CommandMeta build() {
            return this;
        }
    }

    /** A velocity-plugin.json, as Gson reads it. */
    private static final class Description implements PluginDescription {
        String id;
        String name;
        String version;
        String description;
        String url;
        String main;
        List<String> authors = new ArrayList<>();
        List<PluginDependency> dependencies = new ArrayList<>();

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Optional<String> getName() {
            return Optional.ofNullable(name);
        }

        @Override
        public Optional<String> getVersion() {
            return Optional.ofNullable(version);
        }

        @Override
        public Optional<String> getDescription() {
            return Optional.ofNullable(description);
        }

        @Override
        public Optional<String> getUrl() {
            return Optional.ofNullable(url);
        }

        @Override
        public List<String> getAuthors() {
            return authors;
        }

        @Override
        public Collection<PluginDependency> getDependencies() {
            return dependencies;
        }
    }

    private record Container(Description description, Object instance) implements PluginContainer {

        @Override
        public PluginDescription getDescription() {
            return description;
        }

        @Override
        public Optional<?> getInstance() {
            return Optional.of(instance);
        }
    }

    /** The console holds every permission and prints what it is sent as plain text. */
    private final class Console implements ConsoleCommandSource {

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.accept(plain(message));
        }
    }

    private final class StandInPlayer implements Player {

        private final String name;
        private final Set<String> permissions;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            out.accept("[" + name + "] " + plain(message));
        }
    }
}
