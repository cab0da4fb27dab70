/*
 * One user's session in a data area: fixed session and user ids, plus a property map that the
 * constructor seeds with the data area name.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaObjectContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录用户的会话
 */
public class UserSession {
	private final String userSessionId;
	private final String userId;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * @param userSessionId 会话标识（HTTP请求时为HttpSession的id）
	 * @param userId 用户ID
	 * @param dataArea 用户登录的账套
	 */
	public UserSession(String userSessionId, String userId, String dataArea) {
		this.userSessionId = userSessionId;
		this.userId = userId;
		// Stored under this key, so getProperty("Dravedor_ERP_Data_Area") returns the data area
		// given here.
		properties.put("Dravedor_ERP_Data_Area", dataArea);
	}

	/**
	 * 当前请求或线程的会话
	 * 
	 * @return 没有时为null
	 */
	public static UserSession current() {
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		// Null when the current data area has no UserSessionManager or that manager finds no
		// session.
		return userSessionManager == null ? null : userSessionManager.getCurrentSession();
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}
}
