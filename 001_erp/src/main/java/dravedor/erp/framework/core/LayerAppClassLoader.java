/*
 * Adds nothing to URLClassLoader; the separate type only marks per-solution loaders.
 */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 方案层（app）或方案扩展层（ext）中一个方案的类加载器
 */
public class LayerAppClassLoader extends URLClassLoader {

	public LayerAppClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
