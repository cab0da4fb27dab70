package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/***
 * 对象管理容器
 *
 */
final public class ObjectContainer {
    /**
     * Three process-wide registries shared by every caller: single instances per base type, named
     * instances per base type, and implementation classes per base type. The methods that use them
     * are synchronized on this class, so request threads see whole updates and getLayeredInstance
     * builds one instance per layer class.
     */
    private static Logger log = Logger.getLogger(ObjectContainer.class);
    /**
     * 用于注册实例
     */
    private static Map<Class<?>, Object> instanceMap = new HashMap<Class<?>, Object>();
    /**
     * 用于注册命名实例
     */
    private static Map<Class<?>, Map<String, Object>> namedInstanceMap = new HashMap<Class<?>, Map<String, Object>>();
    /**
     * 用于注册类型，通过newInstance方法为接口或基类构造实例。
     */
    private static Map<Class<?>, Class<?>> clsMap = new HashMap<Class<?>, Class<?>>();

    /**
     * 基于接口注册一个实例
     * @param <T> 基接口或者基类
     * @param <I> 继承自基接口或基类的实例类
     * @param c 基接口或基类的Class
     * @param instance 实例对象
     */
    public static synchronized <T, I extends T> void registerInstance(final Class<T> c, final I instance) {
        // An existing instance for the same base type is replaced. A null instance fails here with
        // NullPointerException before it is stored.
        log.debug("调用ObjectContainer.registerInstance: 接口类型为"+c.getName()+"，实例为"+instance.getClass().getName());
        instanceMap.put(c, instance);
    }

    /**
     * 基于基类注册一个命名实例
     * @param <T> 基接口或者基类
     * @param <I> 继承自基接口或基类的实例类
     * @param c 基接口或基类的Class
     * @param name  对象名称
     * @param instance 实例对象
     */
    public static <T, I extends T> void registerInstance(final Class<T> c, final String name, final I instance) {
        // Forwards to the untyped overload, which repeats the type check at run time.
        registerObject(c, name, instance);
    }

    /**
     * 基于基类注册一个命名实例
     * @param baseType 基接口或基类的Class
     * @param name  对象名称
     * @param instance 实例对象
     */
    public static synchronized void registerObject(final Class<?> baseType, final String name, final Object instance) {
        // The generic overload already guarantees assignability, but callers of this untyped
        // method do not. A null instance throws NullPointerException here.
        if (!baseType.isAssignableFrom(instance.getClass())) throw new ERPException(ERPExceptionType.WARN, String.format("%s并不是%s接口（或基类）的子类对象，不能注册为待托管的管理对象！", baseType.getSimpleName(), instance.getClass().getSimpleName()));
        log.info("调用ObjectContainer.registerInstance: 接口类型为"+baseType.getName()+"，对象名称为"+name +"，实例为"+instance.getClass().getName());
        // The name map for a base type is created on its first named registration. A second
        // registration under the same name replaces the first.
        if (!namedInstanceMap.containsKey(baseType)) {
            namedInstanceMap.put(baseType, new HashMap<String, Object>());
        }
        namedInstanceMap.get(baseType).put(name, instance);
    }

    /**
     * 注销一个实例
     * @param c 基接口或基类的Class
     */
    public static synchronized <T> void removeInstance(final Class<T> c) {
        log.debug("调用ObjectContainer.removeInstance: 接口类型为"+c.getName());
        if (instanceMap.containsKey(c)) {
            instanceMap.remove(c);
        }
    }

    /**
     * 注销一个命名实例
     * @param c 基接口或基类的Class
     * @param name  对象名称
     */
    public static synchronized void removeInstance(final Class<?> c, final String name) {
        log.debug("调用ObjectContainer.removeInstance: 接口类型为"+c.getName() + "，对象名称为"+name);
        if (namedInstanceMap.containsKey(c)) {
            Map<String, Object> namedObjectsMap = namedInstanceMap.get(c);
            if (namedObjectsMap.containsKey(name)) {
                namedObjectsMap.remove(name);
            }
        }
    }

    /**
     * 返回一个实例
     * @param c 基接口或基类的Class
     * @return 返回实例对象
     * @see #registerInstance
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getInstance(final Class<T> c) {
        // Returns null when nothing is registered for exactly this Class. No lookup through
        // supertypes is done.
        return (T)instanceMap.get(c);
    }

    /**
     * 返回一个命名实例
     * @param c 基接口或基类的Class
     * @param name  对象名称
     * @return 返回实例对象
     * @see #registerInstance
     * @see #newInstance
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getInstance(final Class<T> c, final String name) {
        // Returns null both when the base type has no names at all and when the name is absent.
        if (namedInstanceMap.containsKey(c)) {
            return (T)namedInstanceMap.get(c).get(name);
        }
        return null;
    }

    /**
     * 注册一个基类或接口要构造的类型
     * @see #registerInstance
     * @see #newInstance
     */
    public static synchronized <T, I extends T> void registerType(final Class<T> baseType, final Class<I> implType) {
        log.debug("调用ObjectContainer.registerType: 基类类型为"+baseType.getName() + "，实现类类型为"+implType.getName());
        // Only the class is stored. newInstance builds a fresh object from it on every call.
        clsMap.put(baseType, implType);
    }

    /**
     * 为接口或者抽象基类构造一个实例。
     * @param c 基接口或基类的Class
     * @return 一个新的属于c的扩展类的实例，该类在ObjectContainer里已事先注册
     * @see #registerType
     * @see #newInstance
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T newInstance(final Class<T> c) {
        log.debug("调用ObjectContainer.newInstance: 接口类型为"+c.getName());
        if (clsMap.containsKey(c)) {
            try {
                final Class<?> implType = clsMap.get(c);
                // This needs an accessible no-argument constructor. Any reflective failure is
                // wrapped below with the base type's name.
                return (T)implType.newInstance();
            } catch (final Exception e) {
                throw new ERPException("为基类" + c.getName() + "构造实例失败：" + e.getMessage(), e);
            }
        }
        else {
            throw new ERPException(ERPExceptionType.WARN, "没有为基类" + c.getName() +"注册实现类，无法构造实例。");
        }
    }

    /**
     * 为接口或者抽象基类构造一个层控制类的实例。
     * @param c 基接口或基类的Class
     * @return 一个新的属于c的扩展类的实例，该类由LayerClassLocator确定
     * @see #getLayeredInstance
     */
    @SuppressWarnings("unchecked")
    public static <T> T newLayeredInstance(final Class<T> c) {
        log.debug("调用ObjectContainer.newLayeredInstance: 接口类型为"+c.getName());
        try {
            // A LayerClassLocator must already be registered as an unnamed instance. Otherwise the
            // resulting exception is wrapped as a construction failure.
            final Class<?> layerClass = getInstance(LayerClassLocator.class).getLayerClass(c.getName());
            if (c.isAssignableFrom(layerClass)) {
                final T obj = (T)layerClass.newInstance();
                // Records get doOpenFieldFormat before the caller sees them.
                if (obj instanceof DravedorRecord) {
                    ((DravedorRecord) obj).doOpenFieldFormat();
                }
                return obj;
            }
			throw new ERPException(ERPExceptionType.WARN, String.format("类%s无法转换为底层的类%s，缺少合法的继承关系！", layerClass.getName(), c.getSimpleName(), c.getName()));
        } catch (final Exception e) {
            // An ERPException is rethrown as is, so the assignability error keeps its WARN type
            // instead of being wrapped again.
            if (e instanceof ERPException) throw (ERPException)e;
            throw new ERPException("为层控制类" + c.getName() + "构造实例失败：" + e.getMessage(), e);
        }
    }

    /**
     * 返回接口或者抽象基类对应的层控制类的实例，首次调用时构造并以层控制类名注册为命名实例。
     * @param c 基接口或基类的Class
     * @return 属于c的扩展类的实例
     * @see #newLayeredInstance
     */
    public static synchronized <T> T getLayeredInstance(final Class<T> c) {
        // The cache key is the layer class name under base type c. Two base types that resolve to
        // the same layer class each get their own instance.
        final Class<?> layerClass = getInstance(LayerClassLocator.class).getLayerClass(c.getName());
        final String layerClassName = layerClass.getName();
        T instance = getInstance(c, layerClassName);
        if (instance == null) {
		    instance = newLayeredInstance(c);
            ObjectContainer.registerInstance(c, layerClassName, instance);
        }
        return instance;
    }

    /**
     * 清空ObjectContainer内的所有缓冲数据
     * @param secretKey 必须是ObjectContainer类的完整类名
     */
	public static synchronized void clear(final String secretKey) {
        // The caller must pass ObjectContainer's fully qualified class name, or nothing is
        // cleared.
        if (!ObjectContainer.class.getName().equals(secretKey)) throw new ERPException("无效的执行密钥，无权限清理ObjectContainer");
		// The exception exists only to put the caller's stack into the debug log.
		log.debug("Clear ObjectContainer", new Exception("非异常信息，用于跟踪执行堆栈"));
        // This removes everything, including the LayerClassLocator and environment entries that
        // other methods here look up.
        clsMap.clear();
        instanceMap.clear();
        namedInstanceMap.clear();
    }

    /**
     * 清理来自某个类加载器的类或实例
     * @param classLoader 要清理的类的类加载器
     */
    public static synchronized void clear(final ClassLoader classLoader) {
        Iterator<Map.Entry<Class<?>, Class<?>>> classMapIterator = clsMap.entrySet().iterator();
        while (classMapIterator.hasNext()) {
            Map.Entry<Class<?>, Class<?>> entry = classMapIterator.next();
            // An entry goes if either the base type or the implementation class comes from the
            // loader or one of its descendants.
            if (isUnderneathClassLoader(entry.getKey().getClassLoader(), classLoader) || isUnderneathClassLoader(entry.getValue().getClassLoader(), classLoader)) {
                classMapIterator.remove();
            }
        }
        
        Iterator<Map.Entry<Class<?>, Object>> instanceMapIterator = instanceMap.entrySet().iterator();
        while (instanceMapIterator.hasNext()) {
            Map.Entry<Class<?>, Object> entry = instanceMapIterator.next();
            if (isUnderneathClassLoader(entry.getKey().getClassLoader(), classLoader) || isUnderneathClassLoader(entry.getValue().getClass().getClassLoader(), classLoader)) {
                instanceMapIterator.remove();
            }
        }

        Iterator<Map.Entry<Class<?>, Map<String, Object>>> namedInstanceMapIterator = namedInstanceMap.entrySet().iterator();
        
        key_loop: while (namedInstanceMapIterator.hasNext()) {
            Map.Entry<Class<?>, Map<String, Object>> entry = namedInstanceMapIterator.next();
            // A base type from the loader drops its whole name map.
            if (isUnderneathClassLoader(entry.getKey().getClassLoader(), classLoader)) {
                namedInstanceMapIterator.remove();
                continue key_loop;
            }
            Iterator<Map.Entry<String, Object>> iterator = entry.getValue().entrySet().iterator();
            value_loop: while (iterator.hasNext()) {
                Map.Entry<String, Object> objectEntry = iterator.next();
                // One matching named value removes the whole name map for its base type, including
                // values from other loaders. The inner loop must stop because the outer entry is
                // already removed.
                if (isUnderneathClassLoader(objectEntry.getValue().getClass().getClassLoader(), classLoader)) {
                    namedInstanceMapIterator.remove();
                    break value_loop;
                }
            }
        }
    }

	/**
	 * 确定 <code>candidate</code> 是否依赖于 <code>parent</code>.
	 * 可以通过调用 <code>classLoaderObject1.getParent()</code> 来获取 <code>classLoaderObject1</code>的父类加载器
	 * 如果 <code>candidate</code> 就是 <code>parent</code> 或有一个父级加载器是 <code>parent</code>, 则结果为真.
	 * @param candidate 类加载器
	 * @param parent 类加载器
	 * @return 如果 <code>candidate</code> 就是 <code>parent</code> 或有一个父级加载器是 <code>parent</code> 则为真
	 */
    private static boolean isUnderneathClassLoader(final ClassLoader candidate, final ClassLoader parent) {
        // Also true when both are null. Since every parent chain ends in null, passing a null
        // parent matches every class.
        if (candidate == parent) return true;
        // A null candidate, meaning the bootstrap loader, has no parents to walk.
        if (candidate == null) return false;
        ClassLoader classLoaderToCheck = candidate;
        while (classLoaderToCheck != null) {
            classLoaderToCheck = classLoaderToCheck.getParent();
            if (classLoaderToCheck == parent) return true;
        }
        return false;
    }
}
