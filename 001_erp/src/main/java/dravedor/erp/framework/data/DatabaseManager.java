/*
 * Starts and stops the database side of the application: at startup it initializes every enabled
 * data area, and at shutdown it closes each area's C3P0 pool, deregisters JDBC drivers and stops
 * named leftover threads, in that order.
 */
package dravedor.erp.framework.data;

import com.mchange.v2.c3p0.PoolBackedDataSource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.Field;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Settings;
import org.hibernate.connection.C3P0ConnectionProvider;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.impl.SessionFactoryImpl;

public class DatabaseManager {

	private static Logger log = Logger.getLogger(DatabaseManager.class);

	public static void contextInitialized(){
		// 初始化所有账套
		ObjectContainer.getInstance(DataAreaManager.class).initDataAreas();
	}

	public static void contextDestroyed() {
		// 关闭和销毁数据源
		closeDatasource();

		// 注销JDBC驱动
		destroyJDBCDrivers();

		// 查找并杀死需要手动关闭的线程
		destroySpecifyThreads();
	}

	/**
	 * Deregisters every driver DriverManager reports to this caller; a failure is printed and the
	 * loop moves on to the next driver.
	 */
	private static void destroyJDBCDrivers() {
		Enumeration<Driver> driverList = java.sql.DriverManager.getDrivers();
		
		while (driverList.hasMoreElements()) {
			Driver driver = driverList.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static void closeDatasource() {
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();

		for(DataArea dataArea:dataAreas){
			SessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName()).getSessionFactory();

			if (sessionFactory instanceof SessionFactoryImpl) {
				try {
					SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) sessionFactory;
					Settings settings = sessionFactoryImpl.getSettings();
					ConnectionProvider connectionProvider = settings.getConnectionProvider();
					
					// Hibernate使用的是C3P0连接池
					if (connectionProvider instanceof C3P0ConnectionProvider) {
						try {
							// The pool is taken from the provider's private field named ds by
							// reflection and closed directly; a failure is printed and the next
							// area is handled.
							Field dsField = C3P0ConnectionProvider.class.getDeclaredField("ds");
							dsField.setAccessible(true);
							PoolBackedDataSource poolBackedDataSource = (PoolBackedDataSource) dsField.get(connectionProvider);
							poolBackedDataSource.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					log.warn("\u5173\u95ed\u6570\u636e\u6e90\u5931\u8d25",e);
				}
			}
		}
	}
	
	/**
	 * 查找指定名称的线程，并杀死它们。 
	 * 
	 */
	@SuppressWarnings("deprecation")
	private static void destroySpecifyThreads(){
		// Works on a snapshot of the threads alive at this moment.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		
		for(Thread thread:threads){
			if(needManualDestroy(thread)){
				synchronized(thread){
					try {
						thread.stop();
					} catch (Exception e) {
						System.out.println("\u5173\u95ed\u5931\u8d25");
					}
				}
			}
		}
	}
	
	private static boolean needManualDestroy(Thread thread){
		// Matching is by substring, so a thread named "Timer-12" also matches "Timer-1" and is
		// stopped.
		List<String> threadNames=Arrays.asList("Timer-1","MySQL Statement Cancellation Timer","Resource Destroyer");
		String threadName = thread.getName();
		for(String name:threadNames){
			if (threadName.contains(name)) {
				return true;
			}
		}
		return false;
	}
}
