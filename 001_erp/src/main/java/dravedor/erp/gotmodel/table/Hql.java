package dravedor.erp.gotmodel.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hql语句校验标记<br>
 * 设置校验标记请自行验证Hql语句是否可以运行
 * 
 */
@Target({ElementType.LOCAL_VARIABLE, ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface Hql {
	
	// Hql语句校验标记
	public boolean checked() default true;

}
