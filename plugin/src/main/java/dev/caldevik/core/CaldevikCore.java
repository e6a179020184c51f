package dev.caldevik.core;

import dev.caldevik.fs.FsService;
import dev.caldevik.fs.HttpTransfer;
import dev.caldevik.fs.ServerLoad;
import dev.caldevik.shadow.gson.GsonBuilder;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.utils.TpsTracker;
import dev.caldevik.ws.Client;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core of Caldevik's server-side plugin: owns the WebSocket connection to
 * the bridge, the file-access service, the update checker, and the
 * {@code /caldevik} subcommands — shared across loader platforms.
 *
 * <p>Platform differences are a {@link Platform} implementation supplied at
 * construction; commands arrive as plain calls ({@link #handleCommand}).
 *
 * @see Platform
 * @see dev.caldevik.ws.Client
 */
public final class CaldevikCore {

    /** The permission the `/caldevik` subcommands require. */
    public static final String PERMISSION = "caldevik.admin";

    /**
     * Both the initial delay and the gap between health messages, so the first one goes out five
     * seconds after start.
     */
    private static final long HEALTH_SECONDS = 5;

    private final Platform platform;
    private final Logger log;
    /** Runs the plugin's background tasks: health, update checks, update reminders. */
    private final ScheduledExecutorService scheduler;
    private final UpdateChecker updates;

    /** Keeps the ticks figure current where the platform runs it every tick. */
    private final TpsTracker tpsTracker = new TpsTracker();
    /**
     * Stays NONE unless the platform accepted the tick task; tps() relies on comparing against it.
     */
    private ServerLoad.Ticks ticks = ServerLoad.Ticks.NONE;

    private FsService fs;

    private String instanceId;
    /**
     * Volatile because the health task, commands and reload read and swap it from different
     * threads.
     */
    private volatile Client client;
    private volatile String bridgeUrl = CaldevikConfig.DEFAULT_BRIDGE_URL;
    private volatile String token;
    private volatile boolean running;

    public CaldevikCore(Platform platform) {
        this.platform = platform;
        this.log = platform.logger();
        AtomicInteger n = new AtomicInteger();
        // Daemon threads so a pending update check or reminder never keeps the JVM alive on
        // shutdown.
        this.scheduler = Executors.newScheduledThreadPool(2, (r) -> {
            Thread t = new Thread(r, "caldevik-scheduler-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.updates = new UpdateChecker(this);
    }

    /**
     * Bring the plugin up: track the tick rate when the platform allows a
     * tick loop, load config, set up file access, dial the bridge, and start
     * the health tick and the update checker.
     */
    public void start() {
        running = true;
        // The tracker becomes the ticks source only if the platform actually scheduled it.
        if (platform.everyTick(tpsTracker)) {
            ticks = tpsTracker;
        }
        CaldevikConfig config = readConfig();
        // Must run before connect(), so the file service exists by the time the bridge can send
        // requests.
        initFiles(config.fileAccess);
        connect(config);
        repeat(() -> {
            // Read once into a local so a concurrent stop() or reload cannot null it between the
            // check and the call.
            Client c = client;
            if (c != null) {
                c.sendHealth();
            }
        }, HEALTH_SECONDS, HEALTH_SECONDS, TimeUnit.SECONDS);
        updates.start();
    }

    /**
     * Ordered shutdown: stop the background tasks first (including the update
     * reminders), then shut down file access, then drop the connection.
     */
    public void stop() {
        running = false;
        // Interrupts running tasks and rejects new ones; later schedule() and repeat() calls fall
        // into their catch blocks.
        scheduler.shutdownNow();
        if (fs != null) {
            fs.shutdown();
        }
        Client c = client;
        // Cleared before shutdown so the health task and commands stop using the closing client.
        client = null;
        if (c != null) {
            try {
                c.shutdown();
            } catch (InterruptedException e) {
                log.warning("Interrupted while closing WebSocket client.");
            }
        }
    }

    /** Parse config.yml; a malformed file degrades to a tokenless config rather than failing startup. */
    private CaldevikConfig readConfig() {
        try {
            CaldevikConfig config = platform.loadConfig();
            if (config.token != null) {
                log.info("[Caldevik] Loaded token");
            }
            return config;
        } catch (IOException | RuntimeException e) {
            log.severe("[Caldevik] Couldn't read config.yml: " + e.getMessage());
            return CaldevikConfig.empty();
        }
    }

    /** Set up the file-access tools: the instance id, then the cleanup sweep. */
    private void initFiles(boolean enabled) {
        try {
            Path root = platform.serverRoot();
            instanceId = ensureInstanceId(root);
            fs = new FsService(log, new GsonBuilder().disableHtmlEscaping().create(),
                    root, ticks, platform.mainThread(), enabled,
                    () -> HttpTransfer.httpBase(bridgeUrl), () -> token);
            if (enabled) {
                fs.sweepLeftovers();
            } else {
                log.info("[Caldevik] File access through the plugin is off (file-access: false).");
            }
        } catch (IOException | RuntimeException e) {
            // Left null on failure; callers of files() must handle null.
            fs = null;
            log.warning("[Caldevik] File access through the plugin is unavailable: " + e.getMessage());
        }
    }

    /**
     * This server's bridge identity — minted once and kept across restarts in
     * `.caldevik/instance.json`. A file without an id gets a fresh one; an
     * unreadable file yields null.
     */
    private String ensureInstanceId(Path root) {
        Path file = root.resolve(".caldevik").resolve("instance.json");
        try {
            if (Files.isRegularFile(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                if (obj.has("id")) {
                    // An id recorded earlier is reused, so the server keeps the same identity
                    // across restarts.
                    return obj.get("id").getAsString();
                }
            }
            String id = UUID.randomUUID().toString();
            Files.createDirectories(file.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("id", id);
            Files.write(file, obj.toString().getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (IOException | RuntimeException e) {
            log.warning("[Caldevik] Couldn't record this server's id: " + e.getMessage());
            // Callers of instanceId() get null after this failure, and also before start() has
            // run.
            return null;
        }
    }

    private void connect(CaldevikConfig config) {
        // Without a token no client is made; the old one, if any, stays as it was.
        if (config.token == null) {
            log.severe("[Caldevik] No server-token in config.yml. Add it, then run /caldevik reload.");
            return;
        }
        try {
            // Set before the client exists so the transfer suppliers already point at the new
            // bridge.
            bridgeUrl = config.bridgeUrl;
            token = config.token;
            Client c = new Client(new URI(config.bridgeUrl), config.token, this);
            client = c;
            c.connect();
        } catch (Exception e) {
            log.severe("[Caldevik] Failed to initialize WebSocket client for "
                    + config.bridgeUrl + ": " + e.getMessage());
        }
    }

    /**
     * `/caldevik reconnect|reload`, arriving here from the platform's command
     * wiring. Always answers through {@code sender}.
     */
    public void handleCommand(Sender sender, String[] args) {
        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("reconnect")) {
                if (!sender.hasPermission(PERMISSION)) {
                    sender.sendMessage(Chat.RED + "You do not have permission to use this command.");
                    return;
                }
                Client c = client;
                if (c != null) {
                    sender.sendMessage("[Caldevik] Forcing a manual reconnection to the bridge...");
                    c.forceReconnect();
                } else {
                    sender.sendMessage("[Caldevik] Cannot reconnect: The client was never initialized.");
                }
                return;
            } else if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission(PERMISSION)) {
                    sender.sendMessage(Chat.RED + "You do not have permission to use this command.");
                    return;
                }
                sender.sendMessage("[Caldevik] Reloading config and restarting connection...");

                CaldevikConfig config = readConfig();
                // A failed reload leaves the current connection running untouched.
                if (config.token == null) {
                    sender.sendMessage(Chat.RED + "[Caldevik] Failed to load token from config.yml");
                    return;
                }

                Client old = client;
                if (old != null) {
                    try {
                        // The old client is shut down but the field keeps pointing at it until
                        // connect() replaces it; if connect() fails the field stays on the closed
                        // client.
                        old.shutdown();
                    } catch (InterruptedException e) {
                        log.warning("Interrupted while shutting down old client during reload.");
                    }
                }

                connect(config);
                // Sent even if connect() logged a failure, since connect() reports errors only to
                // the log.
                sender.sendMessage(Chat.GREEN + "[Caldevik] Config reloaded and connection restarted.");
                return;
            }
        }
        sender.sendMessage("[Caldevik] Usage: /caldevik <reconnect|reload>");
    }

    /**
     * A descriptor version rendered with a leading `v` when it starts with a
     * digit; anything else passes through untouched.
     */
    public static String releaseVersion(String descriptorVersion) {
        // For example "1.4.2" becomes "v1.4.2", while "dev-build" and the empty string pass
        // through unchanged.
        return !descriptorVersion.isEmpty()
                && Character.isDigit(descriptorVersion.charAt(0))
                ? "v" + descriptorVersion
                : descriptorVersion;
    }

    // Accessors for the rest of the plugin.

    public Platform platform() {
        return platform;
    }

    public UpdateChecker updates() {
        return updates;
    }

    public FsService files() {
        return fs;
    }

    public String instanceId() {
        return instanceId;
    }

    /** The rolling TPS, or null where the platform provides no tick loop. */
    public Double tps() {
        // Null, not a number, where no tick loop runs, so callers can tell "unknown" from a real
        // rate.
        return ticks == ServerLoad.Ticks.NONE ? null : ticks.tps();
    }

    /** True between {@link #start} and {@link #stop}. */
    public boolean isRunning() {
        return running;
    }

    public void execute(Runnable task) {
        // Runs on a scheduler thread, not the caller's; after stop() the task is silently dropped.
        schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        try {
            scheduler.schedule(guarded(task), delay, unit);
        } catch (RejectedExecutionException ignored) {
            // The plugin is stopping: nothing left to do.
        }
    }

    void repeat(Runnable task, long initialDelay, long period, TimeUnit unit) {
        try {
            // Fixed delay counts from the end of each run, so a slow check never overlaps the next
            // one.
            scheduler.scheduleWithFixedDelay(guarded(task), initialDelay, period, unit);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * A repeating task that throws is cancelled by the scheduler, so every
     * background task logs its failures instead of throwing them.
     */
    private Runnable guarded(Runnable task) {
        // Catching Throwable keeps an Error in one run from silently cancelling every later run of
        // a repeating task.
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                log.log(Level.WARNING, "[Caldevik] Background task failed", t);
            }
        };
    }
}
