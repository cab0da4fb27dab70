package dravedor.erp.framework.data;

/**
 * Work run by DravedorSessionTemplate.run inside a new DravedorSession; any Throwable may escape.
 */
public interface DravedorSessionCallBack {
	Object execute() throws Throwable;

}
