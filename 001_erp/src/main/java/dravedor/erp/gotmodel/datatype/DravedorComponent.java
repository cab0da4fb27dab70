package dravedor.erp.gotmodel.datatype;

/**
 * 组件（复合）数据类型的基类，扩展数据类型的层控制类（DataType_名称）继承此类。
 */
public class DravedorComponent {
}
