/*
 * Each layer gets a URLClassLoader that loads its own classes and jars and delegates to the layer
 * below. It also creates and caches, on first request, one child loader per solution, built from
 * the solution locators' directories.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个层的类加载器，加载层的binary/classes及binary/lib下的jar，父加载器为下层的类加载器
 */
public class LayerClassLoader extends URLClassLoader {

	/**
	 * Decides in getAppClassLoader whether a solution loader uses the extension directories or the
	 * solution directories.
	 */
	private String layerName;
	/** 方案层（app）及方案扩展层（ext）中每个方案的类加载器 */
	private Map<String, LayerAppClassLoader> appClassLoaders = new HashMap<String, LayerAppClassLoader>();

	public LayerClassLoader(String layerName, File binaryDir, ClassLoader parent) {
		super(getURLs(new File(binaryDir, "classes"), new File(binaryDir, "lib")), parent);
		this.layerName = layerName;
	}

	/**
	 * 返回方案的类加载器：app层中加载方案的classes及lib，父加载器为app层的加载器；
	 * ext层中加载方案扩展的classes及lib，父加载器为该方案在app层的加载器
	 */
	public synchronized LayerAppClassLoader getAppClassLoader(String solutionName) {
		// Loaders are cached by solution name and the method is synchronized, so concurrent
		// callers get the same loader.
		LayerAppClassLoader appClassLoader = appClassLoaders.get(solutionName);
		if (appClassLoader == null) {
			if ("ext".equals(layerName)) {
				SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
				// The parent is the same solution's loader from the layer below, created there if
				// needed, so extension classes fall back to the solution's own classes.
				appClassLoader = new LayerAppClassLoader(getURLs(locator.getSolutionExtensionClassesDir(solutionName), locator.getSolutionExtensionLibDir(solutionName)),
						((LayerClassLoader) getParent()).getAppClassLoader(solutionName));
			} else {
				SolutionLocator locator = ObjectContainer.getInstance(SolutionLocator.class);
				appClassLoader = new LayerAppClassLoader(getURLs(locator.getSolutionClassesDir(solutionName), locator.getSolutionLibDir(solutionName)), this);
			}
			appClassLoaders.put(solutionName, appClassLoader);
		}
		return appClassLoader;
	}

	/**
	 * 类目录及库目录下所有jar的URL
	 */
	static URL[] getURLs(File classesDir, File libDir) {
		List<URL> urls = new ArrayList<URL>();
		try {
			// The classes directory comes first and is added even when it is absent, so its
			// classes win over same-named classes in the jars; lib is read only when it is a
			// directory.
			urls.add(classesDir.toURI().toURL());
			if (libDir.isDirectory()) {
				for (File jar : FileUtils.listFiles(libDir, new String[] { "jar" }, true)) {
					urls.add(jar.toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("无效的类路径：%s", classesDir.getAbsolutePath()), e);
		}
		return urls.toArray(new URL[urls.size()]);
	}
}
