/*
 * Builds a data area's Hibernate SessionFactory in the constructor and rebuilds it whenever the
 * extra mapping-file list changes. resetSessionFactory builds the new factory before closing the
 * old one, so a failed build throws and leaves the old factory in use. The synchronized methods
 * keep rebuilds and changes to dynamicXmlList from overlapping.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;

/**
 * 账套的Hibernate SessionFactory：配置项来自账套配置文件，映射文件来自层链中各层的binary/classes，类经由顶层的类加载器加载。
 */
public class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory {
	private String dataAreaName;
	private SessionFactory sessionFactory;
	/**
	 * 动态添加的映射文件清单
	 */
	private List<String> dynamicXmlList = new ArrayList<String>();

	/**
	 * The data area must already be known to DataAreaManager, since building reads its properties
	 * here.
	 */
	public DravedorHibernateSessionFactoryImpl(String dataAreaName) {
		this.dataAreaName = dataAreaName;
		this.sessionFactory = buildSessionFactory();
	}

	@Override
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	@Override
	public Session openSession() {
		return sessionFactory.openSession();
	}

	@Override
	public StatelessSession openStatelessSession() {
		return sessionFactory.openStatelessSession();
	}

	@Override
	public synchronized void resetSessionFactory() {
		SessionFactory oldSessionFactory = sessionFactory;
		sessionFactory = buildSessionFactory();
		// 关闭旧的SessionFactory及其连接池
		oldSessionFactory.close();
	}

	@Override
	public synchronized List<String> new_refreshDynamicXML(List<String> xmlList) {
		for (String xml : xmlList) {
			// Duplicates are ignored, so adding the same path twice keeps one entry; the returned
			// list is a copy, and changing it leaves the internal list alone.
			if (!dynamicXmlList.contains(xml))
				dynamicXmlList.add(xml);
		}
		resetSessionFactory();
		return new ArrayList<String>(dynamicXmlList);
	}

	@Override
	public synchronized List<String> new_refreshDynamicRemoveXML(List<String> xmlList) {
		// Paths not in the list are ignored; the factory is rebuilt even when nothing was removed.
		dynamicXmlList.removeAll(xmlList);
		resetSessionFactory();
		return new ArrayList<String>(dynamicXmlList);
	}

	private SessionFactory buildSessionFactory() {
		Configuration configuration = new Configuration();
		configuration.addProperties(ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataAreaName).getProperties());

		// Hibernate resolves mapped classes through the thread context class loader.
		Thread thread = Thread.currentThread();
		ClassLoader contextClassLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader());
		try {
			// 自顶层向下读取映射文件，上层的同名映射文件覆盖下层的
			Set<String> mappingFileNames = new HashSet<String>();
			for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayersFromCurrent()) {
				File classesDir = new File(layer.getLayerBinaryDir(), "classes");
				if (classesDir.isDirectory()) {
					for (File mappingFile : FileUtils.listFiles(classesDir, new String[] { "hbm.xml" }, true)) {
						// Files are compared by name only: if the top layer and a lower layer both
						// contain Customer.hbm.xml, only the top one is added, whatever folder it
						// sits in.
						if (mappingFileNames.add(mappingFile.getName()))
							configuration.addFile(mappingFile);
					}
				}
			}

			// Added after the layer files, without the by-name check.
			for (String xml : dynamicXmlList)
				configuration.addFile(xml);

			return configuration.buildSessionFactory();
		} finally {
			// Restored even when the build throws, so the calling thread keeps its own loader.
			thread.setContextClassLoader(contextClassLoader);
		}
	}
}
