package dravedor.erp.framework.core;

/**
 * 将系统中的层做序列化的接口
 */
public interface LayerSerializer {

    /**
     * 将指定的层打包到工作目录的BakProject下
     *
     * @param layer          层名
     * @param version        版本号，为空时包名不带版本
     * @param multiLayer     是否连同所有下层一起打包成.lyrs包
     */
    void packLayer(String layer, String version, boolean multiLayer);
}
