// Stand-in for a Minecraft server (stubs/bukkit): it loads the plug-in jar as a server does, ticks
// its two worlds and the scheduler 20 times a second, and takes console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameRule;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Host implements Server, PluginManager, BukkitScheduler {
    public final JavaPlugin plugin;
    public final List<HostWorld> worlds = List.of(new HostWorld("world", World.Environment.NORMAL),
            new HostWorld("world_nether", World.Environment.NETHER));
    /** Online players by name. */
    public final Map<String, HostPlayer> players = new LinkedHashMap<>();

    private final PrintStream out;
    private final CommandSender console = message -> print(message);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-stand-in.jar <plug-in jar>");
            System.exit(2);
        }
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader());
        Host host = new Host(new File("."), loader, new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // End of input, as below.
            }
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();

        long nextTick = System.nanoTime();
        while (host.running) {
            for (String line; host.running && (line = lines.poll()) != null; ) {
                host.line(line);
            }
            host.tick();
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
        System.exit(0);
    }

    /** Loads the plug-in that plugin.yml in the class loader names, and enables it. */
    @SuppressWarnings("unchecked")
    public Host(File workDir, ClassLoader loader, PrintStream out) throws Exception {
        this.out = out;
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand());
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(workDir, "plugins/" + name), logger, commands);
        plugin.onEnable();
    }

    /** Handles one console line; false once the server has stopped. */
    public boolean line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    HostPlayer player = new HostPlayer(words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 0));
                    players.put(player.name, player);
                    callEvent(new PlayerJoinEvent(player));
                }
                // Unlike a real server, quitting fires no quit event to the plug-in.
                case "quit" -> players.remove(words[1]).online = false;
                case "as" -> dispatch(players.get(words[1]), words[2]);
                case "tab" -> {
                    String[] args = line.substring(line.indexOf("tab") + 4).split(" ", -1);
                    PluginCommand command = commands.get(args[0].toLowerCase());
                    out.println(String.join(" ", command.getTabCompleter().onTabComplete(console, command, args[0],
                            Arrays.copyOfRange(args, 1, args.length))));
                }
                case "time" -> {
                    for (HostWorld world : worlds) {
                        if (words.length == 3) {
                            world.fullTime += Long.parseLong(words[2]);
                        }
                        out.println(world.name + ": day " + world.fullTime / 24000 + ", time of day " + world.fullTime % 24000
                                + ", daylight cycle " + (world.daylightCycle ? "on" : "off"));
                    }
                    for (HostPlayer player : players.values()) {
                        out.println(player.name + ": " + (player.time == null ? "follows the world"
                                : (player.relative ? "time relative to the world " : "fixed time ") + player.time));
                    }
                }
                case "stop" -> {
                    plugin.onDisable();
                    running = false;
                }
                default -> dispatch(console, line.trim());
            }
        } catch (Exception e) {
            out.println("Could not run '" + line + "': " + e);
        }
        return running;
    }

    /** One server tick: worlds with the daylight cycle on advance, and due tasks run. */
    public void tick() {
        currentTick++;
        for (HostWorld world : worlds) {
            if (world.daylightCycle) {
                world.fullTime++;
            }
        }
        for (Task task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= currentTick) {
                try {
                    task.runnable.run();
                } catch (Exception e) {
                    e.printStackTrace(out);
                }
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            // The executor's return value is dropped here, whereas Bukkit sends the command's
            // usage message when it is false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void print(String message) {
        out.println(message.replaceAll("§.", ""));
    }

    private void callEvent(Event event) throws Exception {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                handler.getValue().invoke(handler.getKey(), event);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned in this stub; Bukkit also registers non-public declared
        // handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A delay of 0 runs on the next tick; a period of 0 runs once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here a period of 0 runs the task once, while Bukkit's scheduler treats a timer period of
        // 0 as 1 and repeats it every tick.
        Task scheduled = new Task(task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Each async task gets a new daemon thread here instead of Bukkit's worker pool, and
        // cancelling only interrupts that thread.
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread::interrupt;
    }

    private static final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        volatile long due;
        volatile boolean cancelled;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public static final class HostWorld implements World {
        public final String name;
        public long fullTime;
        public boolean daylightCycle = true;
        private final Environment environment;

        HostWorld(String name, Environment environment) {
            this.name = name;
            this.environment = environment;
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }

        /** DO_DAYLIGHT_CYCLE is the only rule there is. */
        @Override
        public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
            daylightCycle = (Boolean) newValue;
            return true;
        }

        @Override
        public long getFullTime() {
            return fullTime;
        }

        @Override
        public void setFullTime(long time) {
            fullTime = time;
        }
    }

    public final class HostPlayer implements Player {
        public final String name;
        public final UUID id;
        public boolean online = true;
        /** The player time, or null while the player follows the world. */
        public Long time;
        public boolean relative;
        private final InetSocketAddress address;

        HostPlayer(String name, InetSocketAddress address) {
            this.name = name;
            // The id comes from the name's bytes alone in this stub, so the same name gets the
            // same id on every join and after a restart, unlike a real server's player ids.
            this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            this.address = address;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public void setPlayerTime(long time, boolean relative) {
            this.time = time;
            this.relative = relative;
        }

        @Override
        public void resetPlayerTime() {
            time = null;
        }
    }
}
