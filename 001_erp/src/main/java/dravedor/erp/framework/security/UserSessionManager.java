/*
 * Per-area lookup, current-session resolution and removal of user sessions.
 */
package dravedor.erp.framework.security;

/**
 * 一个账套的用户会话管理
 */
public interface UserSessionManager {
	UserSession getSession(String sessionId);

	/**
	 * 当前请求或线程的会话
	 * 
	 * @return 没有时为null
	 */
	UserSession getCurrentSession();

	void removeSession(UserSession session);
}
