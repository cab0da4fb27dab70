/*
 * Starts and stops the server by filling the ObjectContainer with services in a fixed order. The
 * container calls onStartup, which runs initLayers to resolve the layer chain and build the class
 * loaders. It then registers the data, session, task and user-setting services, initializes the
 * database, and installs the request filter and the resource servlet. It starts Spring MVC under
 * the current layer's class loader and notifies the server listeners. onStartup also registers
 * this object as a context listener, so contextDestroyed later tells the same listeners the server
 * is stopping and then shuts the database down.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionSourcePacker;
import dravedor.erp.framework.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionSourcePacker;
import dravedor.erp.framework.core.solution.SolutionSourcePackerImpl;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaListenerManagerImpl;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectListener;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.spring.WebMvcManager;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskFactoryImpl;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.services.MixedService;
import dravedor.erp.gotmodel.services.MixedServiceImpl;
import dravedor.erp.gotmodel.services.UserSettingService;
import dravedor.erp.gotmodel.services.UserSettingServiceImpl;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOImpl;
import dravedor.erp.gotmodel.table.DravedorRecordCacheManager;
import dravedor.erp.gotmodel.table.GOTDravedorSession;
import dravedor.erp.gotmodel.table.NumSeqManager;
import dravedor.erp.gotmodel.table.NumSeqManagerImpl;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecIdManagerForTmpImpl;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAOImpl;
import dravedor.erp.gotmodel.userset.global.UserSetGlobalDAO;
import dravedor.erp.gotmodel.userset.global.UserSetGlobalDAOImpl;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 服务器的启动与停止：Tomcat在Web应用启动时调用onStartup，停止时调用contextDestroyed。
 */
public class DravedorBootstrap implements ServletContainerInitializer, ServletContextListener {
	private static Logger log = Logger.getLogger(DravedorBootstrap.class);

	/**
	 * 注册环境与层服务，解析层链，建立类加载器，注册方案与GOT管理器（不需要数据库）
	 */
	public static void initLayers() {
		// The environment is registered first because later steps read the configuration through
		// it, such as the layers directory and the configured current layer.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironmentImpl());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefinerImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManagerImpl());
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocatorImpl());
		ObjectContainer.registerInstance(LayerValidator.class, new LayerValidatorImpl());
		ObjectContainer.registerInstance(LayerSerializer.class, new LayerSerializerImpl());
		ObjectContainer.registerInstance(LayerSourcePacker.class, new LayerSourcePackerImpl());
		// 解析层链时会查询方案，故方案管理器须先注册
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());
		ObjectContainer.registerInstance(SolutionSourcePacker.class, new SolutionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocatorImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class, new SolutionExtensionSourcePackerImpl());

		try {
			// Resolves the chain from the absolute path of the layers directory. The result goes
			// to the manager through a cast, because the LayerDefinationManager interface has no
			// setter.
			List<LayerDefination> layers = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersDir().getAbsolutePath());
			((LayerDefinationManagerImpl) ObjectContainer.getInstance(LayerDefinationManager.class)).setLayers(layers);
		} catch (IOException e) {
			// Only IOException is wrapped; any other exception from resolving propagates as it is.
			// The class loaders are built straight after, because ClassLoaderManagerImpl.init
			// walks the chain that setLayers has just stored.
			throw new ERPException("解析层失败", e);
		}
		((ClassLoaderManagerImpl) ObjectContainer.getInstance(ClassLoaderManager.class)).init();

		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
	}

	@Override
	public void onStartup(Set<Class<?>> classes, ServletContext servletContext) {
		log.info("启动服务器");
		// Registered before anything else, so it exists both for the notification loop at the end
		// of onStartup and for contextDestroyed.
		ObjectContainer.registerInstance(ServerListenerManager.class, new ServerListenerManagerImpl());
		initLayers();
		// Runs after initLayers, so the layer chain and class loaders are already in place when
		// the record cache initializes.
		DravedorRecordCacheManager.init();

		// The servlet context is wrapped in a manager and registered, so other code can reach it
		// through the ObjectContainer.
		ServletContextManagerImpl servletContextManager = new ServletContextManagerImpl();
		servletContextManager.setServletContext(servletContext);
		ObjectContainer.registerInstance(ServletContextManager.class, servletContextManager);
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManagerImpl());
		// The DataAreaObjectListener is added right after its manager is registered, before any
		// data-area object is registered below.
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(new DataAreaObjectListener());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());
		// Unlike the neighbouring services, DravedorSession is registered as a type mapped to
		// GOTDravedorSession rather than as a prebuilt instance.
		ObjectContainer.registerType(DravedorSession.class, GOTDravedorSession.class);
		ObjectContainer.registerInstance(NumSeqManager.class, new NumSeqManagerImpl());
		ObjectContainer.registerInstance(TaskFactory.class, new TaskFactoryImpl());
		ObjectContainer.registerInstance(MixedService.class, new MixedServiceImpl());
		ObjectContainer.registerInstance(UserSettingService.class, new UserSettingServiceImpl());
		ObjectContainer.registerInstance(UserSetFormDAO.class, new UserSetFormDAOImpl());
		ObjectContainer.registerInstance(UserSetGlobalDAO.class, new UserSetGlobalDAOImpl());

		// The database is initialized only after the session factory and DAO-related services are
		// registered and before the data-area objects below; contextDestroyed closes it again.
		DatabaseManager.contextInitialized();
		// Each call pairs an interface with its implementation class for registration per data
		// area.
		DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class, UserSessionManagerImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(DAO.class, DAOImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(RecIdManagerForTmp.class, RecIdManagerForTmpImpl.class);

		// 匿名用户可访问的资源路径表达式，以分号分隔
		ResourceServlet.ignorePaths.clear();
		String ignorePaths = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("general-configuration").getProperty("dravedor.framework.core.resource.ignorepaths");
		if (ignorePaths != null) {
			for (String ignorePath : ignorePaths.split(";")) {
				if (!StringHelper.isBlank(ignorePath)) {
					ResourceServlet.ignorePaths.add(ignorePath.trim());
				}
			}
		}
		// The filter covers every path with the default REQUEST dispatcher type and is matched
		// before filters from the deployment descriptor. This binds the HttpContext before the
		// resource servlet or Spring handles a request.
		servletContext.addFilter("httpContext", new HttpContext.BindingFilter()).addMappingForUrlPatterns(null, false, "/*");
		servletContext.addServlet("resource", new ResourceServlet()).addMapping("/resource/*");
		// Spring上下文在构造时取线程的类加载器，给它顶层的类加载器，才能读取各层web包下的类
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		// The previous loader is restored in finally, so the container thread is not left holding
		// the layer loader if initialize throws.
		Thread.currentThread().setContextClassLoader(ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader());
		try {
			WebMvcManager.initialize();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
		// Registering this same instance as a context listener is what makes the container call
		// contextDestroyed at shutdown.
		servletContext.addListener(this);

		// The started flag and time are set before the listeners run, so a listener that reads
		// ServerStat inside serverStarted sees the server as started.
		ServerStat.getStat().setServerStartedTime(new Date());
		ServerStat.getStat().setStarted(true);
		for (ServerListener listener : ObjectContainer.getInstance(ServerListenerManager.class).getListeners()) {
			log.info(String.format("通知服务器已启动：%s", listener.getClass().getName()));
			// Listeners run in the order the manager returns them. One that throws stops the rest
			// and makes onStartup fail.
			listener.serverStarted();
		}
		log.info("服务器已启动");
	}

	/**
	 * Left empty because onStartup has already done all the startup work by the time the container
	 * calls this.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
	}

	/**
	 * 停止服务器：通知各监听器，关闭数据库
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		log.info("停止服务器");
		// Listeners are told before the database is closed, so serverStopping can still use it.
		for (ServerListener listener : ObjectContainer.getInstance(ServerListenerManager.class).getListeners()) {
			log.info(String.format("通知服务器将停止：%s", listener.getClass().getName()));
			listener.serverStopping();
		}
		DatabaseManager.contextDestroyed();
		log.info("服务器已停止");
	}
}
