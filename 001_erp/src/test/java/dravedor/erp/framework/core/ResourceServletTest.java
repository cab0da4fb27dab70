/*
 * Checks resource serving per data area on the running server. Anonymous requests get public
 * paths, and only when sysDataArea is given. Signed-in users are served from their own area and
 * refused any other.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Resource files per data area, through the started server.
 */
public class ResourceServletTest {
	@Test
	public void anonymousUsersGetOnlyIgnorePaths() throws Exception {
		assertEquals("200 public", ServerTestSupport.get("/resource/public/a.txt?sysDataArea=demo", null));
		assertTrue(ServerTestSupport.get("/resource/b.txt?sysDataArea=demo", null).startsWith("403 "));
		// Without sysDataArea, even the public path is refused.
		assertTrue(ServerTestSupport.get("/resource/public/a.txt", null).startsWith("403 "));
	}

	@Test
	public void signedInUsersGetTheirOwnDataArea() throws Exception {
		// signIn registers u1 in demo for a new HTTP session, whose id is sent as JSESSIONID.
		String sessionId = ServerTestSupport.signIn("demo", "u1");
		assertEquals("200 demo only", ServerTestSupport.get("/resource/b.txt", sessionId));
		String other = ServerTestSupport.get("/resource/b.txt?sysDataArea=demo2", sessionId);
		assertTrue(other, other.startsWith("404 ") && other.contains("URL参数中传入的账套demo2与当前登录用户的账套demo不一致"));
	}
}
