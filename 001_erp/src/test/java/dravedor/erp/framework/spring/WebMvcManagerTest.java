package dravedor.erp.framework.spring;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.ServerTestSupport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Job 6: a web controller in a layer's binary/classes answers under /web/*.
 */
public class WebMvcManagerTest {
	@Test
	public void layerControllerAnswers() throws Exception {
		assertEquals("200 pong", ServerTestSupport.get("/web/ping", null));
	}

	@Test
	public void overlappingRequestsEachGetTheirOwnSession() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			Future<String> first = pool.submit(() -> ServerTestSupport.get("/web/hold", ServerTestSupport.signIn("demo", "w1")));
			Future<String> second = pool.submit(() -> ServerTestSupport.get("/web/hold", ServerTestSupport.signIn("demo", "w2")));
			assertEquals("200 held 1", first.get());
			assertEquals("200 held 1", second.get());
		} finally {
			pool.shutdown();
		}
	}
}
