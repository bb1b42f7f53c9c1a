// Stand-in for the game server that loads LagPlugin, which can't be had here. It loads the plug-in
// jars in ./plugins, passes console lines to their commands, and makes only the world that the
// plug-in's jobs need: players who join, items that drop and are picked up, and lightning that
// strikes, as typed. The operator list and item removal may be used only on the server thread, as on
// the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
	private record EventCall(Object listener, Method method, EventPriority priority) {
	}

	private final PrintStream out;
	private final List<JavaPlugin> enabled = new ArrayList<>();
	private final Map<String, JavaPlugin> commandPlugins = new HashMap<>();
	private final Map<String, String> usages = new HashMap<>();
	private final Map<String, String> permissionDefaults = new HashMap<>();
	private final List<EventCall> eventCalls = new ArrayList<>();
	private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
	private final List<DroppedItem> dropped = new ArrayList<>();
	// the thread that makes the server is its server thread; in a test, the test's own
	private final Thread serverThread = Thread.currentThread();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

	// The console is an operator with every permission.
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println(message);
		}

		public boolean isOp() {
			return true;
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};

	public StandInServer(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(System.out);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader()));
		}
		// Console lines are read on a thread of their own and run, like the plug-in's tasks, on this one.
		Runnable stop = () -> {
		};
		Thread console = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line;
				while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
					String typed = line;
					server.tasks.add(() -> server.command(typed));
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
			server.tasks.add(stop);
		});
		console.setDaemon(true);
		console.start();
		for (Runnable task = server.tasks.take(); task != stop; task = server.tasks.take()) {
			try {
				task.run();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		server.stop();
		// the plug-in's Swing timers would keep the process alive
		System.exit(0);
	}

	/**
	 * Loads the plug-in whose plugin.yml the loader holds and enables it. Returns null when it fails.
	 */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) {
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			Map<String, Object> yml = new Yaml().load(in);
			String name = (String) yml.get("name");
			JavaPlugin plugin = Class.forName((String) yml.get("main"), true, loader).asSubclass(JavaPlugin.class)
					.getDeclaredConstructor().newInstance();
			plugin.init(this, logger(name));
			((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
					.forEach((permission, p) -> permissionDefaults.put(permission, String.valueOf(p.getOrDefault("default", "op"))));
			plugin.onEnable();
			((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, c) -> {
				commandPlugins.put(command, plugin);
				usages.put(command, String.valueOf(c.get("usage")));
			});
			enabled.add(plugin);
			return plugin;
		} catch (Exception e) {
			e.printStackTrace(out);
			return null;
		}
	}

	// A logger of the plug-in's name that prints on the server's output.
	private Logger logger(String name) {
		Logger logger = new Logger(name, null) {
		};
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println("[" + name + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return logger;
	}

	/**
	 * Runs one console line: a world command or a plug-in command.
	 */
	public void command(String line) {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
		case "" -> {
		}
		case "join" -> {
			player(words[1]).online = true;
			out.println(words[1] + " joined");
		}
		case "op" -> {
			player(words[1]).op = true;
			out.println(words[1] + " is an operator");
		}
		case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
		case "drop" -> drop(words.length > 1 ? Integer.parseInt(words[1]) : 0);
		case "pickup" -> {
			dropped.get(Integer.parseInt(words[1]) - 1).valid = false;
			out.println("Picked up item #" + words[1]);
		}
		case "strike" -> strike(new Location(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
		default -> dispatch(console, words);
		}
	}

	// Runs the tasks that wait for the server thread, on the calling thread.
	public void runTasks() {
		for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
			task.run();
		}
	}

	public void stop() {
		for (JavaPlugin plugin : enabled) {
			plugin.onDisable();
		}
	}

	private void dispatch(CommandSender sender, String[] words) {
		String name = words[0].toLowerCase();
		JavaPlugin plugin = commandPlugins.get(name);
		if (plugin == null) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(usages.get(name).replace("<command>", words[0]));
		}
	}

	private void drop(int ticks) {
		DroppedItem item = new DroppedItem(dropped.size() + 1, ticks);
		dropped.add(item);
		fire(new ItemSpawnEvent(item));
		out.println("Dropped " + item + ", " + ticks + " ticks old");
	}

	private void strike(Location location) {
		LightningStrikeEvent event = new LightningStrikeEvent(() -> location);
		fire(event);
		out.println(event.isCancelled() ? "Lightning cancelled" : "Lightning struck at " + location);
	}

	// Calls each handler that takes this event, in priority order; cancelling stops none of them.
	private void fire(Object event) {
		for (EventCall call : eventCalls) {
			if (call.method.getParameterTypes()[0].isInstance(event)) {
				try {
					call.method.invoke(call.listener, event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace(out);
				}
			}
		}
	}

	@Override
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler handler = method.getAnnotation(EventHandler.class);
			if (handler != null && method.getParameterCount() == 1) {
				eventCalls.add(new EventCall(listener, method, handler.priority()));
			}
		}
		eventCalls.sort(Comparator.comparing(EventCall::priority));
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
	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task) {
		tasks.add(task);
	}

	private void onServerThread(String call) {
		if (Thread.currentThread() != serverThread) {
			throw new IllegalStateException(call + " called off the server thread");
		}
	}

	@Override
	public Set<OfflinePlayer> getOperators() {
		onServerThread("getOperators");
		return players.values().stream().filter(p -> p.op).collect(Collectors.toSet());
	}

	private StandInPlayer player(String name) {
		return players.computeIfAbsent(name, StandInPlayer::new);
	}

	private class StandInPlayer implements Player {
		private final String name;
		volatile boolean online, op;

		StandInPlayer(String name) {
			this.name = name;
		}

		public boolean isOnline() {
			return online;
		}

		public Player getPlayer() {
			return online ? this : null;
		}

		public void sendMessage(String message) {
			out.println(name + ": " + message);
		}

		public boolean isOp() {
			return op;
		}

		// As plugin.yml's default says; a permission it doesn't declare is an operator's.
		public boolean hasPermission(String permission) {
			String value = permissionDefaults.getOrDefault(permission, "op");
			return value.equals("true") || value.equals("op") && op || value.equals("not op") && !op;
		}
	}

	// An item on the ground, spawned TICKS old, ageing 20 ticks a second.
	private class DroppedItem implements Item {
		private final int number;
		private final long born;
		volatile boolean valid = true;

		DroppedItem(int number, int ticks) {
			this.number = number;
			born = System.currentTimeMillis() - ticks * 50L;
		}

		public int getTicksLived() {
			return (int) ((System.currentTimeMillis() - born) / 50);
		}

		public void remove() {
			onServerThread("remove");
			if (valid) {
				out.println("Removed " + this + " from the world, " + getTicksLived() + " ticks old");
			}
			valid = false;
		}

		public boolean isValid() {
			return valid;
		}

		@Override
		public String toString() {
			return "item #" + number;
		}
	}
}
