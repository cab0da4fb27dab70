package dravedor.erp.gotmodel.form;

/**
 * 窗体类（Form_名称）的基类
 */
public class DravedorForm {
}
