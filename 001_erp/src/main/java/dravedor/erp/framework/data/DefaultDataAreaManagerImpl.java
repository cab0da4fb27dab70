/*
 * Implements DataAreaManager with no working behaviour. Each of its seven methods throws an
 * ERPException of type WARN with the same message, so any caller that reaches data-area management
 * through this class gets an exception instead of a value.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collection;

/**
 * @ClassName: DefaultDataAreaManagerImpl
 * @Description: 默认的DataAreaManager，多账套模式下各方法均不适用
 * 
 */
public class DefaultDataAreaManagerImpl implements DataAreaManager {

	@Override
	public void initDataAreas() {
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}

	@Override
	public Collection<DataArea> getDataAreas() {
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}

	@Override
	public String getCurrentDataArea() {
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}

	@Override
	public DataArea getDataArea(String name) {
		// The name argument is never read, so a null, empty or unknown name meets the same
		// exception.
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}

	@Override
	public void disableDataArea(String dataArea) {
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}

	@Override
	public void enableDataArea(String dataArea) {
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}

	@Override
	public Collection<DataArea> getDataAreasFromConfig() {
		throw new ERPException(ERPExceptionType.WARN, "多账套模式下本方法不适用！");
	}
	

}
