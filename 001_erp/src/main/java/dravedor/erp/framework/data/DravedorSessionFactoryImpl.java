/*
 * Creates stateful sessions keyed by the current thread's DRAVEDOR_SESSION_ID property from
 * ThreadLocalManager and keeps them in a synchronized map. Lookups and closes use that same id.
 * newDravedorSession must run for an id before getCurrentDravedorSession can find it. Closing
 * removes the entry, which lets the id be used again.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class DravedorSessionFactoryImpl implements DravedorSessionFactory {

	/**
	 * Keyed by the DRAVEDOR_SESSION_ID thread-local property. The map is synchronized so that
	 * several threads can add and remove entries.
	 */
	protected Map<String, DravedorSession> sessionMap = Collections.synchronizedMap(new HashMap<String, DravedorSession>());

	public Map<String, DravedorSession> getSessionMap() {
		return sessionMap;
	} 

	public DravedorSession newDravedorSession() {

		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// A second create for the same thread-local id without closing the first fails instead of
		// replacing it.
		if (sessionMap.containsKey(id))
			throw new ERPException(ERPExceptionType.WARN, String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】",
					id));

		DravedorSession dravedorSession = ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);

		// The user session id is copied only when both the manager and a current user session
		// exist; otherwise it stays null.
		UserSessionManager userSessionManager = DataAreaObjectContainer
				.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null) {
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}

		dravedorSession.setSessionMode(DravedorSession.SessionMode.State);

		sessionMap.put(id, dravedorSession);

		return dravedorSession;

	}

	public DravedorSession getCurrentDravedorSession() {
		String id = getCurrentDravedorSessionId();
		return getDravedorSession(id);
	}

	private DravedorSession getDravedorSession(String id) {
		DravedorSession dravedorSession = sessionMap.get(id);
		// A missing entry is an error here, so callers never receive null.
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, String.format("DravedorSessionFactory中不存在id为%s的GongqiSession实例！", id));

		return dravedorSession;
	}

	public void closeCurrentDravedorSession() {
		String id = getCurrentDravedorSessionId();

		closeDravedorSession(id);

	} 
	/**
	 * A null argument is ignored, unlike closeDravedorSession(String), which throws for an unknown
	 * id.
	 */
	public void closeDravedorSession(DravedorSession dravedorSession) {

		if (dravedorSession != null) {
			// getSession opens a Hibernate Session if none was opened yet, so closing an unused
			// session opens one and closes it. If close throws, the map entry is not removed.
			dravedorSession.getSession(DravedorSession.hibernateSessionKey).close();
			sessionMap.remove(dravedorSession.getId());
		}

	}

	private void closeDravedorSession(String id) {

		 
		// An unknown id throws, which makes a second close of the current session an error.
		DravedorSession dravedorSession = sessionMap.get(id);
		if (dravedorSession != null) {
			closeDravedorSession(dravedorSession);
		} else
			throw new ERPException(ERPExceptionType.WARN, "DravedorSession not exist:" + id);

	}

	private String getCurrentDravedorSessionId() {
		return (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);

	}


}
