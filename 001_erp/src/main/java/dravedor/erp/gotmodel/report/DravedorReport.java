package dravedor.erp.gotmodel.report;

/**
 * 报表类（Report_名称）的基类
 */
public class DravedorReport {
}
