/*
 * Maps a class name or an entity to the uppermost class that overrides it. Layer classes are
 * searched from the current layer downward through the current layer's loader. Solution classes
 * are searched through the per-solution loaders of the ext layer and then the app layer. Classes
 * are loaded without being initialized, and a class found nowhere raises a WARN ERPException.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 层中的类位于dravedor.erp.layers.&lt;层名&gt;.下，方案的类位于&lt;方案名&gt;.layers.app.或&lt;方案名&gt;.layers.ext.下；
 * 上层以相同的相对类名覆盖下层的类
 */
public class LayerClassLocatorImpl implements LayerClassLocator {

	@Override
	public Class<?> getLayerClass(String className) {
		// dravedor.erp.layers.sys.tables.Cust gives prefix dravedor.erp and relative name
		// tables.Cust, while abc.layers.app.forms.X.Form_X gives solution abc and forms.X.Form_X.
		// The layer segment is dropped, so an upper override wins even when a lower layer is
		// named.
		int index = className.indexOf(".layers.");
		if (index > 0) {
			String layerAndRelativeName = className.substring(index + ".layers.".length());
			int dot = layerAndRelativeName.indexOf('.');
			if (dot > 0) {
				String prefix = className.substring(0, index);
				String relativeName = layerAndRelativeName.substring(dot + 1);
				Class<?> layerClass = "dravedor.erp".equals(prefix) ? findLayerClass(relativeName) : findSolutionClass(prefix, relativeName);
				if (layerClass != null) {
					return layerClass;
				}
			}
		}
		// Names with no usable layers part, or whose override search finds nothing, are loaded as
		// given through the current layer's loader.
		Class<?> cls = loadClass(className, ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader());
		if (cls == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("找不到类：%s", className));
		}
		return cls;
	}

	@Override
	public Class<?> getLayerClass(LayerClassType classType, String entityName) {
		// For entity abc.Cust as a Form, the relative name is forms.Cust.Form_Cust, searched in
		// solution abc. A name with no dot, or only a leading dot, is searched in the layers
		// instead.
		String simpleName = entityName.substring(entityName.lastIndexOf('.') + 1);
		String relativeName;
		switch (classType) {
		case Table:
			relativeName = String.format("tables.%s", simpleName);
			break;
		case Form:
			relativeName = String.format("forms.%s.Form_%s", simpleName, simpleName);
			break;
		case Report:
			relativeName = String.format("reports.%s.Report_%s", simpleName, simpleName);
			break;
		default:
			relativeName = String.format("datatypes.DataType_%s", simpleName);
		}
		Class<?> layerClass = entityName.indexOf('.') > 0 ? findSolutionClass(entityName.substring(0, entityName.lastIndexOf('.')), relativeName) : findLayerClass(relativeName);
		if (layerClass == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("找不到实体%s的类：%s", entityName, relativeName));
		}
		return layerClass;
	}

	/**
	 * 从当前层向下查找dravedor.erp.layers.&lt;层名&gt;.relativeName，跳过app层和ext层
	 */
	private Class<?> findLayerClass(String relativeName) {
		ClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader();
		// The current layer's loader reaches every lower layer through its parents, so one loader
		// serves the whole walk and the first hit is the uppermost class.
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayersFromCurrent()) {
			if (!"app".equals(layer.getLayerName()) && !"ext".equals(layer.getLayerName())) {
				Class<?> cls = loadClass(String.format("dravedor.erp.layers.%s.%s", layer.getLayerName(), relativeName), classLoader);
				if (cls != null) {
					return cls;
				}
			}
		}
		return null;
	}

	/**
	 * 先在方案扩展层、再在方案层中查找方案的类
	 */
	private Class<?> findSolutionClass(String solutionName, String relativeName) {
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		// ext is tried before app, so an extension's class overrides the solution's class. A layer
		// that is not in the chain has no loader and is skipped.
		for (String layerName : new String[] { "ext", "app" }) {
			LayerClassLoader layerClassLoader = classLoaderManager.getLayerClassLoader(layerName);
			if (layerClassLoader != null) {
				Class<?> cls = loadClass(String.format("%s.layers.%s.%s", solutionName, layerName, relativeName), layerClassLoader.getAppClassLoader(solutionName));
				if (cls != null) {
					return cls;
				}
			}
		}
		return null;
	}

	private Class<?> loadClass(String className, ClassLoader classLoader) {
		try {
			return Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
