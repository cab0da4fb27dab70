package dravedor.erp.framework.core;

/**
 * 线程变量的键
 */
public class ThreadConstants {
	/**
	 * 当前线程的DravedorSession标识
	 */
	public static final String DRAVEDOR_SESSION_ID = "Dravedor_ERP_Session_Id";

	/**
	 * 当前线程（非HTTP请求，如后台任务）所用的UserSession标识
	 */
	public static final String USER_SESSION_ID = "Dravedor_ERP_User_Session_Id";
}
