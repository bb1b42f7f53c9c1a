/*
 * Drives the Lag plug-in end to end through StandInServer, which loads it from plugin.yml on the
 * test class loader, and asserts on the captured console output and on the plug-in's own fields.
 * Each test starts the plug-in with start or startWithConfig, types console lines through typed,
 * and reads back only what that line printed. The test thread is the server thread, so tasks the
 * plug-in schedules run only when waitFor calls runTasks. freshServer empties the static
 * Lag.config and the files on disk first, so a test sees a config only if it writes one before
 * starting.
 */
package com.lanbelix.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Starts the plug-in through plugin.yml and the stand-in server, as the server does, and types its commands.
 */
class LagTest {
	/**
	 * Relative to the working directory; the tests expect the plug-in to write config.txt and
	 * info.txt here.
	 */
	static final Path DIR = Path.of("plugins/LagPlugin");
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Autoflush makes each println reach the buffer before the test reads it.
	 */
	final StandInServer server = new StandInServer(new PrintStream(output, true));

	@BeforeEach
	void freshServer() throws IOException {
		// a new server process starts with no config in memory and, here, none on disk
		Lag.config.clear();
		if (Files.exists(DIR)) {
			// Files.list is not recursive, so only files directly in the folder are deleted, and a
			// failed delete goes unnoticed.
			try (Stream<Path> files = Files.list(DIR)) {
				files.map(Path::toFile).forEach(File::delete);
			}
		}
	}

	Lag start() {
		// StandInServer.load reads plugin.yml, makes the main class, calls onEnable and then
		// registers its commands, so commands work only after this returns.
		return (Lag) server.load(getClass().getClassLoader());
	}

	Lag startWithConfig(String... lines) throws IOException {
		Files.createDirectories(DIR);
		// One line per argument; an existing config.txt is overwritten.
		Files.write(DIR.resolve("config.txt"), List.of(lines));
		return start();
	}

	String typed(String line) {
		// The buffer is cleared first so the result holds only what this one command printed.
		output.reset();
		server.command(line);
		return output.toString();
	}

	// the test's thread is the server thread, so it runs the tasks that the plug-in hands to it
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds: the sleep lets the plug-in's own threads
		// work, then runTasks runs whatever they handed to the server thread.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			server.runTasks();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void firstEnableWritesConfigStartsCollectionAndDisables() throws Exception {
		Lag lag = start();
		assertEquals(List.of("dynamic:on", "dynamictime:10000", "stoplightning:on", "clearitems:on",
				"clearitemsduration:1", "clearitemsinterval:1", "moreinfo:on"), Files.readAllLines(DIR.resolve("config.txt")));
		assertTrue(Files.exists(DIR.resolve("info.txt")));
		String log = output.toString();
		assertTrue(log.startsWith("[LagPlugin] Enabling LagPlugin!"), log);
		assertTrue(log.contains("Metrics stand-in") && log.endsWith("[LagPlugin] LagPlugin Enabled\n"), log);
		// The timers exist only after the plug-in's scheduled tasks have run, so this waits
		// instead of checking at once.
		waitFor(() -> lag.timer != null && lag.timer.isRunning() && lag.ic != null && lag.check.timer != null);
		server.stop();
		assertTrue(output.toString().endsWith("[LagPlugin] LagPlugin Disabled\n"));
		assertFalse(lag.timer.isRunning() || lag.ic.isRunning() || lag.check.timer.isRunning());
	}

	@Test
	void existingConfigIsUsed() throws Exception {
		startWithConfig("dynamic:off", "dynamictime:10000", "stoplightning:off", "clearitems:off",
				"clearitemsduration:1", "clearitemsinterval:1", "moreinfo:off");
		assertFalse(output.toString().contains("dynamic garbage cleanup"));
		assertTrue(typed("strike 1 2 3").endsWith("Lightning struck at 1.0 2.0 3.0\n"));
		String report = typed("lag");
		assertTrue(report.startsWith("Used: ") && !report.contains("In Bytes"), report);
		assertTrue(typed("lag clearitems").startsWith("Item clearing is not enabled in config.txt!\nUsed: "));
	}

	@Test
	void configOfTheEarlierVersionHasNoMoreinfoKey() throws Exception {
		startWithConfig("dynamic:on", "dynamictime:10000", "stoplightning:on", "clearitems:on",
				"clearitemsduration:1", "clearitemsinterval:1");
		assertTrue(typed("lag").contains("In Bytes: "));
	}

	@Test
	void unreadableConfigFallsBackToAllDefaults() throws Exception {
		// The first line has no colon, and that one bad line makes the whole config fall back, so
		// moreinfo:off is ignored.
		startWithConfig("dynamic on", "moreinfo:off");
		String log = output.toString();
		assertTrue(log.contains("Unable to read config file, using default config") && log.endsWith("LagPlugin Enabled\n"), log);
		assertTrue(typed("lag").contains("In Bytes: "));
	}

	@Test
	void memoryReport() {
		start();
		// The percentage pattern allows E and minus so that values in scientific notation, such as
		// 1.5E-4, still match.
		assertTrue(typed("lag").matches("Used: [\\d.E-]+%\nIn Bytes: \\d+\nFree: [\\d.E-]+%\nIn Bytes: \\d+\nMax: \\d+\nIn Bytes: \\d+\n"));
	}

	@Test
	void dynamicToggleStopsAndRestartsTheTimer() throws Exception {
		Lag lag = start();
		waitFor(() -> lag.timer != null && lag.timer.isRunning());
		assertTrue(typed("lag dynamic").contains("Turning DMM off\n"));
		assertFalse(lag.timer.isRunning());
		assertTrue(typed("lag dynamic").contains("Turning DMM on\n"));
		assertTrue(lag.timer.isRunning());
	}

	@Test
	void lightningIsCancelledUntilToggled() {
		start();
		String strike = typed("strike 10 64 -5");
		assertTrue(strike.contains("Lightning Strike @ 10.0 : 64.0") && strike.endsWith("Cancelling Lightning Strike!\nLightning cancelled\n"), strike);
		assertTrue(typed("lag lightning").startsWith("[LagPlugin] Turning lightning on\nTurning lightning on\n"));
		assertTrue(typed("strike 10 64 -5").endsWith("Lightning struck at 10.0 64.0 -5.0\n"));
	}

	@Test
	void gcNeedsItsPermissionButTheReportDoesNot() {
		start();
		assertTrue(typed("gc").matches("Garbage Cleaning and Finalization Started!\nCleanup Complete! Free: [\\d.E-]+%\n"));
		typed("join alex");
		assertEquals("alex: /gc\n", typed("as alex gc"));
		assertTrue(typed("as alex lag").startsWith("alex: Used: "));
		assertTrue(typed("as alex lag lightning").startsWith("alex: Used: "));
		assertTrue(typed("strike 1 2 3").endsWith("Lightning cancelled\n"));
	}

	@Test
	void oldItemsAreCleared() throws Exception {
		Lag lag = start();
		waitFor(() -> lag.ic != null && lag.ic.isRunning());
		assertTrue(typed("lag clearitems").startsWith("Stopped clearing items!\n"));
		// Item #1 spawns 1200 ticks old, which is a minute at 20 ticks a second. Items #2 and #3
		// are new, and picking up #3 marks it invalid.
		assertTrue(typed("drop 1200").startsWith("[LagPlugin] Item Spawned: ITEM\n"));
		typed("drop 0");
		typed("drop 0");
		typed("pickup 3");
		assertEquals(3, lag.items.size());
		assertTrue(typed("lag clearitems").startsWith("Started clearing items!\n"));
		// the old item is removed, the picked up one is no longer tracked
		waitFor(() -> lag.items.size() == 1);
		assertTrue(output.toString().contains("Removed item #1 from the world"));
		// The only item left is #2, which is still under 1200 ticks old.
		assertEquals(0, lag.items.get(0).getTicksLived() / 1200);
	}

	@Test
	void operatorsAreWarnedOnLowMemory() throws Exception {
		start();
		typed("join alex");
		typed("op alex");
		typed("join bob");
		Runtime rt = Runtime.getRuntime();
		List<byte[]> hog = new ArrayList<>();
		// Allocates 64 KiB blocks until used memory passes 90% of the current heap total; the list
		// keeps them reachable.
		while (rt.totalMemory() - rt.freeMemory() < rt.totalMemory() * 0.9) {
			hog.add(new byte[64 * 1024]);
		}
		waitFor(() -> output.toString().contains("alex: SERVER LOW ON RESOURCES! USED: "));
		hog.clear();
		// bob is not an operator, so he gets no warning.
		assertFalse(output.toString().contains("bob: SERVER"));
	}
}
