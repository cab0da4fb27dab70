/*
 * Runs a callback inside a new session for the current thread: it creates the session, executes
 * the callback, requires every transaction to be finished, rolls back any open transaction on
 * failure, and always closes the session. RuntimeExceptions pass through unchanged; other
 * Throwables are wrapped in ERPException.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

public class DravedorSessionTemplate {

	public static Object run(DravedorSessionCallBack callback) {
		Object result = null;
		DravedorSession dravedorSession = null;

		try {
			dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
					.newDravedorSession();

			result = callback.execute();
			// 关闭前不允许留有未提交的事务
			if (dravedorSession.existsTransaction()) {
				// This throw is caught by the catch below, so the open transaction is rolled back
				// before the session closes.
				throw new ERPException(ERPExceptionType.WARN, "关闭Session前，仍存在未提交事务！");
			}

		} catch (Throwable e) {
			// 出错时回滚未完成的事务

			if (dravedorSession != null) {
				if (dravedorSession.existsTransaction())
					dravedorSession.rollbackTransaction();
			}

			if (e instanceof RuntimeException)
				throw (RuntimeException) e;

			throw new ERPException("数据访问操作时出现错误", e);

		} finally {

			if (dravedorSession != null) {
				// 关闭sessionFactory中的对象
				dravedorSession.close();
			}
		}
		return result;
	}

}
