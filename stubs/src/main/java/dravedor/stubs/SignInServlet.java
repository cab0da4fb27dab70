package dravedor.stubs;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stands in for the product's sign-in, which the first commit does not hold:
 * GET /signin?dataArea=demo&amp;userId=u1 creates a UserSession for the caller's HTTP session in that
 * data area's UserSessionManager, with no password check.
 */
public class SignInServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String dataArea = request.getParameter("dataArea");
		String userId = request.getParameter("userId");
		if (dataArea == null || userId == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "dataArea and userId are required");
			return;
		}
		UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
		if (userSessionManager == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no active data area " + dataArea);
			return;
		}
		String sessionId = request.getSession(true).getId();
		((UserSessionManagerImpl) userSessionManager).addSession(new UserSession(sessionId, userId, dataArea));
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println(userId + " signed in to " + dataArea);
	}
}
