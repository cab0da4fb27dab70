/*
 * Repeats the parent's create and map bookkeeping but marks each session Stateless, so queries and
 * transactions go through Hibernate's StatelessSession. Closing closes that stateless session
 * instead of a Session. It uses the parent's map through getSessionMap, so the inherited lookup
 * and close-by-current-id methods work unchanged, and they reach this close override.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

/**
 * 创建使用StatelessSession的GongqiSession
 *
 */
public class DravedorStatelessSessionFactoryImpl extends DravedorSessionFactoryImpl {

	@Override
	public DravedorSession newDravedorSession() {
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		if (getSessionMap().containsKey(id))
			throw new ERPException(ERPExceptionType.WARN, String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】",
					id));

		DravedorSession dravedorSession = ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);

		UserSessionManager userSessionManager = DataAreaObjectContainer
				.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null) {
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}

		// This mode setting is the only difference from the parent's creation; it routes
		// getSQLQuery and beginTransaction to the StatelessSession.
		dravedorSession.setSessionMode(DravedorSession.SessionMode.Stateless);

		getSessionMap().put(id, dravedorSession);

		return dravedorSession;
	}
	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		if (dravedorSession != null) {
			// The stateless session is opened by this call if it was never used, then closed; the
			// map entry is removed only if close succeeds.
			dravedorSession.getStatelessSession(DravedorSession.hibernateSessionKey).close();
			getSessionMap().remove(dravedorSession.getId());
		}

	}

}
