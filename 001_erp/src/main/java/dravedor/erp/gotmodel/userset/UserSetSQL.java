package dravedor.erp.gotmodel.userset;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;

import java.util.List;

import org.hibernate.SQLQuery;

/**
 * SQL with parameters for the user setting DAOs, in the current data area's DravedorSession.
 */
public class UserSetSQL {

	public static List<?> list(final String sql, final String... parameters) {
		return (List<?>) inSession(new DravedorSessionCallBack() {
			public Object execute() throws Throwable {
				return query(sql, parameters).list();
			}
		});
	}

	/** Runs one statement in a transaction (ttsbegin/ttscommit) and returns the rows changed. */
	public static int update(final String sql, final String... parameters) {
		return (Integer) inSession(new DravedorSessionCallBack() {
			public Object execute() throws Throwable {
				DravedorSession.ttsbegin();
				int rows = query(sql, parameters).executeUpdate();
				DravedorSession.ttscommit();
				return rows;
			}
		});
	}

	private static SQLQuery query(String sql, String... parameters) {
		SQLQuery query = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession()
				.getSQLQuery(sql);
		for (int i = 0; i < parameters.length; i++) {
			query.setString(i, parameters[i]);
		}
		return query;
	}

	/**
	 * Runs the callback in the thread's DravedorSession, or in a new one through DravedorSessionTemplate.run when
	 * the thread has none.
	 */
	public static Object inSession(DravedorSessionCallBack callBack) {
		DravedorSessionFactory factory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		if (!factory.getSessionMap().containsKey(ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID))) {
			return DravedorSessionTemplate.run(callBack);
		}
		try {
			return callBack.execute();
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new ERPException(e);
		}
	}
}
