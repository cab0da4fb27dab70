/*
 * Process-wide registry of named functions that where values can call, kept in a concurrent map
 * inside one static instance. Registering a name replaces any earlier method with that name.
 * Executing an unknown name throws an ERPException warning.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 查询条件中"#(方法名, 参数...)"所调用方法的登记表
 */
public class QueryWhereMethodManager
{
    /**
     * 查询条件方法：由参数算出条件值（可为任何条件值写法）
     */
    public interface QueryWhereMethod
    {
        String execute(String[] args);
    }

    private static final QueryWhereMethodManager instance = new QueryWhereMethodManager();

    private final Map<String, QueryWhereMethod> methods = new ConcurrentHashMap<String, QueryWhereMethod>();

    public static QueryWhereMethodManager getInstance()
    {
        return instance;
    }

    public void registerMethod(String methodName, QueryWhereMethod method)
    {
        methods.put(methodName, method);
    }

    public String executeMethod(String methodName, String[] args)
    {
        // ConcurrentHashMap rejects a null key, so a null methodName throws NullPointerException
        // here.
        QueryWhereMethod method = methods.get(methodName);
        if (method == null)
            throw new ERPException(ERPExceptionType.WARN, "未定义的查询条件方法：" + methodName);
        // The method's result is returned unchanged, and its exceptions propagate to the caller.
        return method.execute(args);
    }
}
