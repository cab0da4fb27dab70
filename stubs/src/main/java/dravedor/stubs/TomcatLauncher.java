package dravedor.stubs;

import dravedor.erp.framework.core.DravedorBootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;

/**
 * Stands in for the Tomcat installation that hosts the server: embedded Tomcat 7 with the context
 * /DravedorERP on 127.0.0.1, started by DravedorBootstrap, plus the sign-in stand-in at /signin.
 * Settings (system properties): dravedor.home (default home), dravedor.port (default 8080).
 * Stops, telling the server listeners, on SIGTERM, Ctrl-C or a line "stop" on standard input.
 */
public class TomcatLauncher {
	public static void main(String[] args) throws Exception {
		File home = new File(System.getProperty("dravedor.home", "home")).getAbsoluteFile();
		System.setProperty("dravedor.home", home.getPath());
		File log4j = new File(home, "server/config/log4j.properties");
		if (System.getProperty("log4j.configuration") == null && log4j.isFile()) {
			System.setProperty("log4j.configuration", log4j.toURI().toString());
		}

		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("dravedor-tomcat").toString());
		tomcat.setPort(Integer.getInteger("dravedor.port", 8080));
		tomcat.getConnector().setAttribute("address", "127.0.0.1");
		Context context = tomcat.addContext("/DravedorERP", new File(home, "tomcat").getPath());
		Tomcat.addDefaultMimeTypeMappings(context);
		context.addServletContainerInitializer(new DravedorBootstrap(), null);
		Tomcat.addServlet(context, "signin", new SignInServlet());
		context.addServletMapping("/signin", "signin");

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					tomcat.stop();
					tomcat.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		tomcat.start();
		if (context.getState() != LifecycleState.STARTED) {
			System.err.println("DravedorERP did not start, see the log above");
			System.exit(1);
		}
		System.out.println("DravedorERP started: http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/DravedorERP/");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if ("stop".equals(line.trim())) {
				System.exit(0);
			}
		}
		// No standard input (started in the background): wait for SIGTERM.
		tomcat.getServer().await();
	}
}
