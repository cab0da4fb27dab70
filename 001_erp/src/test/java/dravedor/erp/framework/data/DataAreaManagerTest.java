/*
 * Exercises the data area manager on the running server. demo is loaded at start and demo2 is not,
 * and demo2 is enabled and disabled from within demo while listeners record each change. An
 * enabled area gets its own session factory and per-area objects and runs queries. The Hibernate
 * factory also accepts and drops mapping files at run time. Tests that enable demo2 disable it
 * again, so it is unloaded for the others.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataAreaManagerTest {
	@BeforeClass
	public static void start() {
		ServerTestSupport.start();
	}

	/**
	 * Both listeners append "name activated area" or "name disabled area" to one shared list, so
	 * the order across them can be checked.
	 */
	static class RecordingListener implements DataAreaListener {
		final String name;
		final List<String> calls;

		RecordingListener(String name, List<String> calls) {
			this.name = name;
			this.calls = calls;
		}

		public void onDataAreaActivated(String dataArea) {
			calls.add(name + " activated " + dataArea);
		}

		public void onDataAreaDisabled(String dataArea) {
			calls.add(name + " disabled " + dataArea);
		}
	}

	@Test
	public void initialisesActiveAreasAndEnablesAndDisablesWithListeners() {
		final DataAreaManager manager = ObjectContainer.getInstance(DataAreaManager.class);
		assertEquals(DataAreaRunningStatus.Initialized, manager.getDataArea("demo").getRunningStatus());
		assertNotNull(ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "demo").getSessionFactory());
		assertNull(manager.getDataArea("demo2"));

		List<String> calls = new ArrayList<String>();
		DataAreaListenerManager listenerManager = ObjectContainer.getInstance(DataAreaListenerManager.class);
		RecordingListener first = new RecordingListener("first", calls);
		RecordingListener second = new RecordingListener("second", calls);
		listenerManager.addListener(first);
		listenerManager.addListener(second);
		try {
			// The changes run within demo because the manager refuses to disable the area
			// currently in use, as checked below.
			ServerTestSupport.inDataArea("demo", () -> {
				manager.enableDataArea("demo2");
				assertEquals(DataAreaMgtStatus.Active, manager.getDataArea("demo2").getMgtStatus());
				manager.disableDataArea("demo2");
				assertNull(manager.getDataArea("demo2"));
				try {
					manager.disableDataArea("demo");
					fail();
				} catch (ERPException e) {
					// The expected message is formatted with demo, the area in use.
					assertEquals(String.format("\u5f85\u7981\u7528\u7684\u8d26\u5957%s\u662f\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u8d26\u5957\uff0c\u4e0d\u80fd\u5728\u5f53\u524d\u8d26\u5957\u7981\u7528\u81ea\u8eab\uff0c\u4ee5\u514d\u5f15\u8d77\u6570\u636e\u4e0d\u4e00\u81f4\u6027\uff01", "demo"), e.getMessage());
				}
			});
		} finally {
			// The listeners are removed from the live list because the listener manager serves the
			// whole server.
			listenerManager.getListeners().removeAll(Arrays.asList(first, second));
		}
		// Activation reaches the listeners in registration order and disabling reaches them in
		// reverse: first, second, then second, first.
		assertEquals(Arrays.asList("first activated demo2", "second activated demo2", "second disabled demo2", "first disabled demo2"), calls);
	}

	@Test
	public void anEnabledAreaGetsItsFactoryAndObjectsAndRunsSessions() {
		DataAreaManager manager = ObjectContainer.getInstance(DataAreaManager.class);
		ServerTestSupport.inDataArea("demo", () -> {
			manager.enableDataArea("demo2");
			// Enabling demo2 does not switch the thread away from demo.
			assertEquals("demo", manager.getCurrentDataArea());
		});
		try {
			assertEquals(DataAreaRunningStatus.Initialized, manager.getDataArea("demo2").getRunningStatus());
			// Each of these per-area objects is registered under the key demo2.
			for (Class<?> type : Arrays.asList(UserSessionManager.class, TaskManager.class, DAO.class, RecIdManagerForTmp.class)) {
				assertNotNull(type.getName(), ObjectContainer.getInstance(type, "demo2"));
			}
			// A template run inside demo2 executes select 1 on that area's database and gets [1].
			ServerTestSupport.inDataArea("demo2", () -> assertEquals(Arrays.asList(1), DravedorSessionTemplate.run(
					() -> ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession().getSQLQuery("select 1").list())));
		} finally {
			// demo2 is disabled again even on failure, so other tests find it unloaded.
			ServerTestSupport.inDataArea("demo", () -> manager.disableDataArea("demo2"));
		}
	}

	@Test
	public void dynamicMappingFilesAreAddedAndDropped() throws Exception {
		File mapping = File.createTempFile("TxDynamic", ".hbm.xml");
		FileUtils.writeStringToFile(mapping, "<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">"
				+ "<hibernate-mapping><class entity-name=\"TxDynamic\" table=\"tx_dynamic\"><id name=\"id\" type=\"long\"/></class></hibernate-mapping>", "UTF-8");
		DravedorHibernateSessionFactory factory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "demo");
		List<String> xmlList = Arrays.asList(mapping.getPath());
		// The refresh returns the mapping files it took in, and the entity then has metadata in
		// the live factory.
		assertEquals(xmlList, factory.new_refreshDynamicXML(xmlList));
		assertNotNull(factory.getSessionFactory().getClassMetadata("TxDynamic"));
		// Removal returns an empty list, and the entity's metadata is gone.
		assertEquals(0, factory.new_refreshDynamicRemoveXML(xmlList).size());
		assertNull(factory.getSessionFactory().getClassMetadata("TxDynamic"));
		mapping.delete();
	}
}
