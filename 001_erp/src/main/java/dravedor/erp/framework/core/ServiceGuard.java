/*
 * Lets a background thread act as a service in one data area, so later lookups of the current data
 * area and user session succeed without an HTTP request.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DataAreaSwitcherImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;

/**
 * 后台任务的运行保障
 */
public class ServiceGuard {

	/**
	 * 使当前线程以服务的身份在指定账套中运行：切换线程的账套，并以服务ID建立当前的UserSession。
	 * 
	 * @param serviceId 后台任务的服务ID，同时作为用户ID和用户会话ID
	 * @param dataArea 账套名
	 */
	public static void ensureFrameworkPolicy(String serviceId, String dataArea) {
		ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey).startUsingDataArea(dataArea);

		// The cast is needed because addSession exists only on the implementation, not on the
		// UserSessionManager interface.
		UserSessionManagerImpl userSessionManager = (UserSessionManagerImpl) ObjectContainer.getInstance(UserSessionManager.class, dataArea);
		userSessionManager.addSession(new UserSession(serviceId, serviceId, dataArea));
		// getCurrentSession falls back to this id when no HTTP session matches.
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, serviceId);
	}
}
