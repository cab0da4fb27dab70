/*
 * Keeps user sessions in a concurrent map keyed by session id; getCurrentSession resolves the
 * current one from the HTTP session id or, failing that, from the thread variable that
 * ServiceGuard sets.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * 每个账套一个实例，以会话标识保存该账套的用户会话
 */
public class UserSessionManagerImpl implements UserSessionManager {
	private final Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();

	public void addSession(UserSession session) {
		sessions.put(session.getUserSessionId(), session);
	}

	@Override
	public UserSession getSession(String sessionId) {
		// ConcurrentHashMap rejects null keys, so a null id is answered with null instead of a
		// lookup.
		return sessionId == null ? null : sessions.get(sessionId);
	}

	/**
	 * 先找当前HTTP请求的会话，再找线程变量USER_SESSION_ID所指的会话（后台任务）
	 */
	@Override
	public UserSession getCurrentSession() {
		HttpSession httpSession = HttpContext.current().getSession();
		if (httpSession != null) {
			// An HTTP session not registered here still falls through to the thread variable.
			UserSession session = sessions.get(httpSession.getId());
			if (session != null) {
				return session;
			}
		}
		return getSession((String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));
	}

	@Override
	public void removeSession(UserSession session) {
		if (session != null) {
			sessions.remove(session.getUserSessionId());
		}
	}
}
