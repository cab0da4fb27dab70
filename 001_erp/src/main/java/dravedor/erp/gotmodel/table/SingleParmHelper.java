/*
 * Loads the single row of a parameter table for a record class. It queries every row of the mapped
 * entity and requires exactly one. If there are none or several, it throws a WARN ERPException
 * that names the table by its label.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.List;

/**
 * 取单表参数
 * 
 */
public class SingleParmHelper {

	/**
	 * 取单表参数
	 * 
	 */
	public static <T extends DravedorRecord> T getParm(Class<T> recordClass) {
		T _parm = null;
		if(_parm==null) {
			String hql = "from "+MappingUtils.getMappingEntityName(recordClass);
			List<T> list = DAOHelper.getRecordList(recordClass, hql, 0, 2);
			// The checks tell zero, one and several rows apart; only exactly one row passes.
			if(list.size()==0) {
				String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass);
				throw new ERPException(ERPExceptionType.WARN, "参数表未设置:"+GOTHelper.getTableLabel(entityName));
			} else if(list.size()>1) {
				String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass);
				throw new ERPException(ERPExceptionType.WARN, "参数表不唯一:"+GOTHelper.getTableLabel(entityName));
			}
			_parm = list.get(0);
		}
		return _parm;
	}

}
