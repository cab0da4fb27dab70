/*
 * Wraps a Hibernate Session or StatelessSession, opened lazily and chosen by the session mode, and
 * tracks nested transactions with a level counter. Only the outermost begin opens a real
 * transaction, and only the matching outermost commit commits it. The static ttsbegin, ttscommit
 * and ttsrollback methods find the current thread's instance through the DravedorSessionFactory in
 * ObjectContainer and pass the call on to the instance methods. Direct access to the Hibernate
 * sessions and the JDBC connection is allowed only when the caller passes a key equal to a fixed
 * constant. The factory sets the mode before the session is used, because getSQLQuery and
 * beginTransaction read it on every call.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.lang.reflect.Field;
import java.sql.Connection;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.impl.SessionImpl;
import org.hibernate.jdbc.ConnectionManager;
import org.hibernate.jdbc.JDBCContext;

/**
 * 数据访问、事务控制接口，在系统中只负责数据访问
 * 
 */
public abstract class DravedorSession {
	enum SessionMode {
		State, Stateless
	}
	private String id;
	/**
	 * 对应的用户登录信息
	 */
	private String userSessionId;

	public String getUserSessionId() {
		return userSessionId;
	}

	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	private SessionMode sessionMode;

	/**
	 * Constant compared against by getSession, getStatelessSession and getConnection; the
	 * factories pass it to reach the Hibernate session they close.
	 */
	final static String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	private Session hibernateSession;
	private StatelessSession hibernateStatelessSession;

	protected DravedorSession() {
	};

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	void setSessionMode(SessionMode sessionMode) {
		this.sessionMode = sessionMode;

	}

	/**
	 * 按SQL语句创建原生查询
	 * 
	 * @param sql
	 * @return
	 */
	public SQLQuery getSQLQuery(String sql) {
		// Any mode other than Stateless, including a mode never set (null), falls through to the
		// stateful Session.
		if (sessionMode == SessionMode.Stateless)
			return getHibernateStatelessSession().createSQLQuery(sql);
		return getHibernateSession().createSQLQuery(sql);
	}

	/**
	 * 仅在sessionKey正确时返回Hibernate的Session
	 * 
	 * @param sessionKey
	 * @return
	 */
	public Session getSession(String sessionKey) {
		if (DravedorSession.hibernateSessionKey.equals(sessionKey)) {
			return getHibernateSession();
		} else {
			throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的Session！");
		}
	}

	/**
	 * 仅在sessionKey正确时返回Hibernate的StatelessSession
	 * 
	 * @param sessionKey
	 * @return
	 */
	public StatelessSession getStatelessSession(String sessionKey) {
		if (DravedorSession.hibernateSessionKey.equals(sessionKey)) {
			return getHibernateStatelessSession();
		} else {
			throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的StatelessSession！");
		}
	}

	/**
	 * Opened from the current data area's session factory on first call and cached for this
	 * object's life; synchronized so that concurrent first calls open only one session.
	 */
	protected synchronized Session getHibernateSession() {
		if (hibernateSession == null)
			hibernateSession = DataAreaObjectContainer.getCurrentDataAreaInstance(
					DravedorHibernateSessionFactory.class).openSession();

		return hibernateSession;
	}

	protected synchronized StatelessSession getHibernateStatelessSession() {
		if (hibernateStatelessSession == null)
			hibernateStatelessSession = DataAreaObjectContainer.getCurrentDataAreaInstance(
					DravedorHibernateSessionFactory.class).openStatelessSession();

		return hibernateStatelessSession;
	}

	/**
	 * The methods below keep tts non-null while ttsLevel > 0 and throw on any other pairing; for
	 * example begin, begin, commit, commit moves the level 1, 2, 1, 0, and only the last commit
	 * calls tts.commit().
	 */
	private Transaction tts = null;
	private int ttsLevel = 0;

	protected synchronized int getTTSLevel() {
		return this.ttsLevel;
	}

	/**
	 * 获得当前的Transaction对象
	 * 
	 * @return
	 */
	protected Transaction getTransaction() {
		return this.tts;
	}

	/**
	 * 开启一个事务，0至N 次beginTransaction 仅有第一次beginTransaction成功
	 * 
	 * @return
	 */
	protected synchronized Transaction beginTransaction() {
		// Only the outermost begin (level 0, no transaction) opens a real transaction; nested
		// begins only increment the level and return the same Transaction.
		if (this.ttsLevel == 0 && this.tts == null) {
			try {
				if (sessionMode == SessionMode.Stateless)
					tts = getHibernateStatelessSession().beginTransaction();
				else {
					tts = getHibernateSession().beginTransaction();
					// If the reflective connection patch throws, the catch rolls back the
					// transaction that was just started and clears tts, so the level stays 0.
					this.modifySession(getHibernateSession());

				}
				// Incremented only after every step has succeeded, so a failed begin leaves no
				// level behind.
				ttsLevel++;
			} catch (Exception e) {
				if (this.tts != null) {
					this.tts.rollback();
					this.tts = null;
				}
				throw new ERPException("开启事务失败", e);
			}
		} else if (this.ttsLevel > 0 && this.tts != null) {
			ttsLevel++;
		} else {
			// Level and transaction disagree here, for example level 0 with a transaction left
			// over, so the call is refused.
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"开启新事务或加入已有事务的调用(ttsbegin)违反设计规范：ttsLevel=%s, %s", this.ttsLevel,
					this.tts == null ? "tts=null" : "tts!=null"));
		}
		return this.tts;

	}

	/**
	 * 
	 * @return Transaction对象 返回非null 表示该连接级别的事务已终结
	 */
	protected synchronized Transaction commitTransaction() {
		Transaction t = null;
		// Level 1 is the outermost commit: the real commit runs, and the Transaction is returned
		// to signal that it is finished; deeper levels only decrement and return null.
		if (this.ttsLevel == 1 && this.tts != null) {
			// A commit that throws leaves the transaction open at level 1, so it can be rolled back.
			t = this.tts;
			this.tts.commit();
			ttsLevel--;
			this.tts = null;
		} else if (this.ttsLevel > 1 && this.tts != null) {
			ttsLevel--;
		} else {
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"提交事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", this.ttsLevel,
					this.tts == null ? "tts=null" : "tts!=null"));
		}
		return t;
	}

	/**
	 * 通过GongqiSessionFactory关闭当前会话
	 */
	synchronized void close() {
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);
	}

	protected synchronized void rollbackTransaction() {
		// Discards the whole nesting in one step at any depth; for example level 3 goes straight
		// to 0.
		if (this.existsTransaction()) {
			this.tts.rollback();
			this.ttsLevel = 0;// 回滚所有的事务
			this.tts = null;
		} else {
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"回滚事务的调用(ttsRollback)违反设计规范：ttsLevel=%s, %s", this.ttsLevel,
					this.tts == null ? "tts=null" : "tts!=null"));
		}
	}

	public synchronized boolean existsTransaction() {
		if (this.ttsLevel > 0 && this.tts != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 开启一个事务，0至N 次beginTransaction 仅有第一次beginTransaction成功
	 * 
	 * @return
	 */
	public static Transaction ttsbegin() {
		// Resolves the session registered for the current thread through the factory held in
		// ObjectContainer.
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		return dravedorSession.beginTransaction();

	}

	/**
	 * 
	 * @return Transaction对象 返回非null 表示该连接级别的事务已终结
	 */
	public static Transaction ttscommit() {
		
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		return dravedorSession.commitTransaction();
	}

	/**
	 * 回滚全部事务，执行回调后总是抛出带提示信息的异常
	 * 
	 * @param callback
	 * @param message
	 */
	public static void ttsrollback(TransactionAbortCallback callback, String message) {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");

		// The rollback runs first, so the callback runs after the transaction is gone; the method
		// always ends by throwing, with a default message when the given one is null or blank.
		dravedorSession.rollbackTransaction();
		// 执行回调
		if (callback != null)
			callback.execute();

		// 提示
		if (message == null || message.trim().equals(""))
			message = "已成功调用ttsrollback()方法终止事务。";
		throw new ERPException(message);

	}

	/**
	 * 最外层时回滚事务，否则只减少事务层级
	 */
	public static void ttsrollback() {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");

		// Unlike rollbackTransaction, a nested call only lowers the level and keeps the real
		// transaction active; for example level 2 becomes 1, and the next call rolls back.
		if (dravedorSession.ttsLevel == 1 && dravedorSession.tts != null) {
			dravedorSession.rollbackTransaction();
		} else if (dravedorSession.ttsLevel > 1 && dravedorSession.tts != null) {
			dravedorSession.ttsLevel--;
		} else {
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"回滚事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", dravedorSession.ttsLevel,
					dravedorSession.tts == null ? "tts=null" : "tts!=null"));
		}
	}

	/**
	 * 强制回滚事务
	 */
	public void forceRollbackTransaction() {
		// Full rollback at any depth; throws when no transaction is active.
		this.rollbackTransaction();
	}

	// 将底层MySQL连接的错误信息编码设为UTF-8
	private void modifySession(Session session) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		// Only Hibernate's SessionImpl is handled: its private jdbcContext field is read by
		// reflection to reach the JDBC connection, and other Session types are left unchanged.
		if (session instanceof SessionImpl) {
			Field jdbcContextField = SessionImpl.class.getDeclaredField("jdbcContext");
			jdbcContextField.setAccessible(true);

			JDBCContext jdbccontext = (JDBCContext) jdbcContextField.get(session);

			ConnectionManager connectionManager = jdbccontext.getConnectionManager();

			Connection connection = connectionManager.getConnection();

			// c3p0代理连接时取出内部的真实连接
			if (connection.getClass().getName().equals("com.mchange.v2.c3p0.impl.NewProxyConnection")) {
				// A c3p0 proxy is unwrapped through its private inner field, so that the driver's
				// own connection object gets patched.
				Field innerField = Class.forName("com.mchange.v2.c3p0.impl.NewProxyConnection")
						.getDeclaredField("inner");
				innerField.setAccessible(true);
				connection = (Connection) innerField.get(connection);
			}

			// The class name must match exactly, so subclasses of the MySQL connection class are
			// not patched.
			if (connection.getClass().getName().equals("com.mysql.jdbc.Connection")) {

				Field errorMessageEncodingField = Class.forName("com.mysql.jdbc.Connection")
						.getDeclaredField("errorMessageEncoding");
				errorMessageEncodingField.setAccessible(true);

				errorMessageEncodingField.set(connection, "UTF-8");
			}
		}

	}

	/**
	 * 扩展方法，用于返回底层jdbc连接
	 * 
	 * @param sessionKey
	 * @return
	 */
	public Connection getConnection(String sessionKey) {
		if (!DravedorSession.hibernateSessionKey.equals(sessionKey))
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的sessionKey：%s",
					sessionKey));

		// The connection always comes from the stateless session, whatever the mode, and that
		// session is opened on first use.
		StatelessSession session = this.getHibernateStatelessSession();
		if (session instanceof SessionImplementor) {
			SessionImplementor sessionImplementor = (SessionImplementor) session;
			return sessionImplementor.getJDBCContext().connection();
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					"不是预定的org.hibernate.impl.StatelessSessionImpl，无法获取到Connection");
		}

	}

}
