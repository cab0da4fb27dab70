package dravedor.erp.framework.util;

/**
 * 文件工具，沿用commons-io的实现
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
