/*
 * Checks the layer's web controller through the running server. It answers under /web, and
 * overlapping requests of two signed-in users each get the same answer. A configuration class may
 * also be marked by an annotation that itself carries @Configuration.
 */
package dravedor.erp.framework.spring;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.ServerTestSupport;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.context.annotation.Configuration;

/**
 * A web controller in a layer's binary/classes answers under /web/*.
 */
public class WebMvcManagerTest {
	@Test
	public void layerControllerAnswers() throws Exception {
		// get calls port, which starts the server and compiles PingController into the art layer,
		// so no @BeforeClass is needed.
		assertEquals("200 pong", ServerTestSupport.get("/web/ping", null));
	}

	@Test
	public void overlappingRequestsEachGetTheirOwnSession() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			// Each thread signs in its own user, so the two requests overlap with separate
			// sessions.
			Future<String> first = pool.submit(() -> ServerTestSupport.get("/web/hold", ServerTestSupport.signIn("demo", "w1")));
			Future<String> second = pool.submit(() -> ServerTestSupport.get("/web/hold", ServerTestSupport.signIn("demo", "w2")));
			assertEquals("200 held 1", first.get());
			assertEquals("200 held 1", second.get());
		} finally {
			pool.shutdown();
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Configuration
	public @interface LayerConfiguration {
	}

	@LayerConfiguration
	public static class MetaConfigured {
	}

	@Test
	public void aConfigurationClassMayCarryAnAnnotationThatIsItselfAConfiguration() throws Exception {
		// as before the server starts
		Field initialized = WebMvcManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		Object started = initialized.get(null);
		// Both static fields are restored in finally, so the running server keeps its own
		// configuration class.
		initialized.set(null, false);
		try {
			WebMvcManager.setConfigurationClass(MetaConfigured.class);
			assertEquals(MetaConfigured.class, WebMvcManager.webMvcConfigurationClass);
		} finally {
			WebMvcManager.webMvcConfigurationClass = WebMvcConfiguration.class;
			initialized.set(null, started);
		}
	}
}
