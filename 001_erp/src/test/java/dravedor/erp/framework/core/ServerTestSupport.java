package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DataAreaSwitcherImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.tools.ToolProvider;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;

/**
 * Starts the server once per JVM on a copy of the test home, the way the Tomcat launcher does:
 * embedded Tomcat 7 on 127.0.0.1, context /DravedorERP, started by DravedorBootstrap.
 */
public class ServerTestSupport {
	private static Tomcat tomcat;
	private static Context context;
	private static File home;

	public static void start() {
		start("test-home");
	}

	/**
	 * @param homeName folder under target/ that receives the copy of the test home
	 */
	static synchronized void start(String homeName) {
		if (tomcat != null) {
			return;
		}
		try {
			File target = new File(ServerTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			home = new File(target, homeName);
			FileUtils.deleteDirectory(home);
			// From the sources, not target/test-classes: the copy keeps the exec bit of Java/jdk/bin/javadoc.exe.
			FileUtils.copyDirectory(new File(target.getParentFile(), "src/test/resources/home"), home);
			System.setProperty("dravedor.home", home.getAbsolutePath());
			// The art layer's web controller (WebMvcManagerTest), compiled into the layer as a deployment holds it.
			String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			File controller = new File(target.getParentFile(), "src/test/resources/web/dravedor/erp/layers/art/web/PingController.java");
			if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d",
					new File(home, "layers/art/binary/classes").getPath(), controller.getPath()) != 0) {
				throw new IllegalStateException("cannot compile " + controller);
			}

			Tomcat server = new Tomcat();
			server.setBaseDir(new File(target, homeName + "-tomcat").getAbsolutePath());
			server.setPort(0);
			server.getConnector().setAttribute("address", "127.0.0.1");
			context = server.addContext("/DravedorERP", new File(home, "tomcat").getAbsolutePath());
			Tomcat.addDefaultMimeTypeMappings(context);
			context.addServletContainerInitializer(new DravedorBootstrap(), null);
			server.start();
			if (context.getState() != LifecycleState.STARTED) {
				throw new IllegalStateException("DravedorERP context did not start: " + context.getState());
			}
			tomcat = server;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops Tomcat, which stops the server: only for a JVM of its own, since the database is closed.
	 */
	static synchronized void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		tomcat = null;
	}

	public static int port() {
		start();
		return tomcat.getConnector().getLocalPort();
	}

	public static File home() {
		start();
		return home;
	}

	/**
	 * Runs body on this thread with a fresh DRAVEDOR_SESSION_ID and the data area switched in.
	 */
	public static void inDataArea(String dataArea, Runnable body) {
		start();
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey);
		switcher.startUsingDataArea(dataArea);
		try {
			body.run();
		} finally {
			switcher.endUsingDataArea(dataArea);
			ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, null);
		}
	}

	/**
	 * Signs userId in to dataArea as the sign-in stand-in does, for a new HTTP session.
	 * 
	 * @return the HTTP session id, to send as JSESSIONID
	 */
	public static String signIn(String dataArea, String userId) {
		start();
		String sessionId = context.getManager().createSession(null).getId();
		((UserSessionManagerImpl) ObjectContainer.getInstance(UserSessionManager.class, dataArea)).addSession(new UserSession(sessionId, userId, dataArea));
		return sessionId;
	}

	/**
	 * GET path under /DravedorERP.
	 * 
	 * @param sessionId JSESSIONID to send, or null
	 * @return "status body" for a success, else the status and the error page
	 */
	public static String get(String path, String sessionId) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/DravedorERP" + path).openConnection();
		if (sessionId != null) {
			connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return status + " " + body.trim();
	}
}
