package dravedor.erp.gotmodel.userset.global;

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
 * UserSetGlobalDAO on the table user_set_global (sql/usersettings.sql), in the current data area.
 */
public class UserSetGlobalDAOImpl implements UserSetGlobalDAO {

	public UserSetGlobalDAOImpl() {
	}

	/**
	 * 保存用户的全局设置，存在时替换
	 */
	public void save(final String userId, final String content) {
		inSession(new DravedorSessionCallBack() {
			public Object execute() throws Throwable {
				DravedorSession.ttsbegin();
				query("insert into user_set_global (user_id, content) values (?, ?)"
						+ " on duplicate key update content = values(content)", userId, content).executeUpdate();
				DravedorSession.ttscommit();
				return null;
			}
		});
	}

	public String load(final String userId) {
		List<?> contents = (List<?>) inSession(new DravedorSessionCallBack() {
			public Object execute() throws Throwable {
				return query("select content from user_set_global where user_id = ?", userId).list();
			}
		});
		return contents.isEmpty() ? null : (String) contents.get(0);
	}

	private SQLQuery query(String sql, String... parameters) {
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
	private Object inSession(DravedorSessionCallBack callBack) {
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
