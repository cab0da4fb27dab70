package dravedor.erp.framework.core;

/**
 * 将系统中的层做序列化的接口
 */
public interface LayerSerializer {

    /**
     * 将指定的层打包到目标路径下
     *
     * @param layerDir       层目录
     * @param targetPath     目标路径
     * @param overwrite      如果文件已经存在，是否要将其覆盖
     */
    void packLayer(String layerDir, String targetPath, boolean overwrite);
}
