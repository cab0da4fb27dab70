package dravedor.erp.framework.spring;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.ServerTestSupport;

import org.junit.Test;

/**
 * Job 6: a web controller in a layer's binary/classes answers under /web/*.
 */
public class WebMvcManagerTest {
	@Test
	public void layerControllerAnswers() throws Exception {
		assertEquals("200 pong", ServerTestSupport.get("/web/ping", null));
	}
}
