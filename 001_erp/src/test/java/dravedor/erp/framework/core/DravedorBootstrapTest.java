package dravedor.erp.framework.core;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Start and stop. Stopping closes the database for the whole JVM, so the server is started
 * and stopped in a JVM of its own (main below), with its own copy of the test home.
 */
public class DravedorBootstrapTest {
	@Test
	public void startsAndStopsTellingTheListeners() throws Exception {
		// The shared server first, so the schema is up to date before the second server starts.
		ServerTestSupport.start();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process process = new ProcessBuilder(java, "--add-opens=java.base/java.lang=ALL-UNNAMED", "-cp", classPath,
				DravedorBootstrapTest.class.getName()).redirectErrorStream(true).start();
		String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		process.waitFor();
		assertTrue(out, out.contains("started true true") && out.contains("serverStopping") && out.contains("drivers 0"));
	}

	public static void main(String[] args) throws Exception {
		ServerTestSupport.start("test-home-stop");
		System.out.println("started " + ServerStat.getStat().isStarted() + " " + (ServerStat.getStat().getServerStartedTime() != null));
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(new ServerListener() {
			@Override
			public void serverStarted() {
			}

			@Override
			public void serverStopping() {
				System.out.println("serverStopping");
			}
		});
		ServerTestSupport.stop();
		// DatabaseManager.contextDestroyed deregisters the JDBC drivers.
		System.out.println("drivers " + Collections.list(DriverManager.getDrivers()).size());
		System.exit(0);
	}
}
