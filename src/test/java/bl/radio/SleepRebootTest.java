/*
 * Runs ChildMain in its own JVM for each mode and checks that it exits with 0, with the mode saved
 * as defaultChannel in its copied conf.ini.
 */
package bl.radio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SleepRebootTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** runs ChildMain in a copy of the application folder; it must exit 0 having saved conf.ini */
	private Path runChild(String mode) throws Exception {
		Path home = tmp.newFolder().toPath();
		for (String name : new String[] { "conf.ini", "sleep.mp3" }) {
			Files.copy(Path.of(System.getProperty("radiokaras.home"), name), home.resolve(name));
		}
		// The RadioKaras.sh written here only touches a rebooted file beside itself, which
		// rebootStartsTheScript looks for.
		Path script = Files.writeString(home.resolve("RadioKaras.sh"), "#!/bin/sh\ntouch \"$(dirname \"$0\")/rebooted\"\n");
		script.toFile().setExecutable(true);
		// The child uses this JVM's java binary and the surefire class path when set, otherwise
		// java.class.path; its output goes to out.log in the home folder.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dradiokaras.home=" + home, ChildMain.class.getName(), mode)
				.redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
		if (!child.waitFor(60, TimeUnit.SECONDS)) {
			child.destroyForcibly();
			fail(mode + " did not exit");
		}
		assertEquals(0, child.exitValue());
		assertTrue(Files.readString(home.resolve("conf.ini")).contains("defaultChannel = " + mode));
		return home;
	}

	@Test
	public void sleepTimerSavesConfigAndExits() throws Exception {
		runChild("sleep");
	}

	@Test
	public void listenLogClosesWhileItsRefreshWaits() throws Exception {
		runChild("log");
	}

	@Test
	public void rebootStartsTheScript() throws Exception {
		File marker = runChild("reboot").resolve("rebooted").toFile();
		// The script may still be running after the child exits, so the marker is polled for up to
		// ten seconds.
		for (int i = 0; i < 100 && !marker.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(marker.exists());
	}
}
