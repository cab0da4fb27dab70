/*
 * Builds the application's ordered layer chain from the layer directories under a root path and
 * returns it with the top layer first. resolveLayers calls resolveUnorderedLayers, which gathers
 * qualifying layer folders plus generated "app" and "ext" layer folders in the temp directory,
 * parses each through resolveLayer and settles same-named duplicates by deployment mode. Each
 * layer records only the name of its lower layer, so getRootLayer picks the single layer marked
 * with the no-more-layer sentinel and getUpperLayer repeatedly finds the one layer naming the
 * current layer as its lower. A missing or repeated root, two uppers for one layer, or two
 * same-mode duplicates raise ERPException.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 核心组件，用于解析整个系统的层定义
 * 扫描应用目录下的层目录，解析出所有层的层链信息，
 * 不能解析出层链信息，或者存在多个层链信息，视为系统的层定义被破坏
 */
public class LayerResolverImpl implements LayerResolver {

    private static Logger log = Logger.getLogger(LayerResolverImpl.class);
    private boolean initializeSolutions;

    /**
     * 构造函数
     */
    public LayerResolverImpl() {
        this.initializeSolutions = false;
    }

    /**
     * 构造函数
     * @param initializeSolutions 是否初始化方案
     */
    public LayerResolverImpl(boolean initializeSolutions) {
        this.initializeSolutions = initializeSolutions;
    }

    /**
     * 解析出所有的层定义，即从最底层开始，解析出所有的层链，并且为每一层的层定义定义上层的层信息
     *
     * @param layersPath 层的存放路径，这里填应用模型的根目录
     * @return 返回出所有的层定义，并且是从上层到底层的排列顺序（最上层为List的第0项）
     */
    @Override
    public List<LayerDefination> resolveLayers(String layersPath) throws IOException {
        // 记录起始时间，用于计算解析耗时
        long startTimeMillis = System.currentTimeMillis();
        log.info(String.format("开始解析层链，层的根目录为：%s", layersPath));

        // 准备返回的数据
        List<LayerDefination> orderedLayers = new ArrayList<LayerDefination>();

        // 先获取未经过排序的层列表
        List<LayerDefination> unorderedLayers = resolveUnorderedLayers(layersPath);

        // 开始解析出层链
        LayerDefination rootLayer = getRootLayer(unorderedLayers);
        log.info(String.format("层链中的最底层为：%s", rootLayer.getLayerName()));

        // The walk starts at the root and moves upward one link per iteration; layers in the
        // unordered list that cannot be reached upward from the root are left out of the result.
        LayerDefination topLayer = rootLayer;
        while (topLayer != null) {
            // Each layer found higher up is placed before the ones already collected, so a root
            // "aaa" followed by "bbb" (whose lower layer is aaa) yields [bbb, aaa].
            orderedLayers.add(0, topLayer); // 插入到头部，因此，最上层的层是List中的第0项
            // getUpperLayer throws when two layers name the current layer as their lower, so the
            // chain can never branch.
            LayerDefination upperLayer = getUpperLayer(unorderedLayers, topLayer.getLayerName());
            if (upperLayer != null) {
                // 如果找到了上层，则记录下来
                log.info(String.format("当前层为：%s，上一层为：%s", topLayer.getLayerName(), upperLayer.getLayerName()));
                // The upper link is written into the shared LayerDefination objects, so callers
                // see the same instances as the returned list.
                topLayer.setUpperLayer(upperLayer.getLayerName());
            } else {
                log.info(String.format("当前层为：%s，当前已是层链的最上层", topLayer.getLayerName()));
                // 上层没有了，因此做个标记
                topLayer.setUpperLayer("Dravedor_ERP_No_More_Layer");
            }
            // A null upper ends the loop; the sentinel written above is what marks this last layer
            // as the top of the chain.
            topLayer = upperLayer;
        }

        log.debug(String.format("层链解析完成，解析耗时%sms", System.currentTimeMillis() - startTimeMillis));

        return orderedLayers;
    }

    /**
     * 在所有的层定义中，获取下层是lowerLayer的上层定义
     *
     * @param layers         所有的层定义
     * @param lowerLayer     当前层名称
     * @return 返回上层的定义，如果不存在则返回null
     */
    private LayerDefination getUpperLayer(List<LayerDefination> layers, String lowerLayer) {
        // 如果没有找到上层，则返回空
        LayerDefination upperLayer = null;
        // The scan continues past the first hit so that a second claimant can be detected.
        for (LayerDefination layer : layers) {
            if (lowerLayer.equals(layer.getLowerLayer())) {
                if (upperLayer == null) {
                    upperLayer = layer;
                } else {
                    // Thrown on the second match, for example when "bbb" and "ccc" both declare
                    // "aaa" as their lower layer.
                    throw new ERPException(ERPExceptionType.WARN, String.format("系统中为%s层定义了多个Upper层（即上层）！", lowerLayer));
                }
            }
        }
        return upperLayer;
    }

    /**
     * 在所有的层定义中，获取最底层的层定义，即下层标记为没有更多层的那个层定义
     *
     * @param layers 所有的层定义
     * @return 返回最底层的层定义
     */
    private LayerDefination getRootLayer(List<LayerDefination> layers) {
        LayerDefination rootLayer = null;
        for (LayerDefination layer : layers) {
            String lowerLayer = layer.getLowerLayer();
            // 如果没有下层，则是最底层的定义
            if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
                if (rootLayer == null) {
                    // 如果找到了，先记录下来，暂不返回
                    rootLayer = layer;
                } else {
                    // 如果重复找到，则提示错误
                    throw new ERPException(ERPExceptionType.WARN, "系统中定义了多个Root层（即最底层）！");
                }
            }
        }

        // 如果没找到，也是提示错误
        if (rootLayer == null) {
            // Also reached when the list is empty, so a root directory with no layers at all fails
            // here.
            throw new ERPException(ERPExceptionType.WARN, "系统中没有定义Root层（即最底层）！");
        }
        return rootLayer;
    }

    /**
     * 解析应用中所有的原始层定义，默认是从文件系统中的应用目录下获取
     *
     * @param layersPath 层的存放路径，这里填应用模型的根目录
     * @return 返回未经过排序的层列表
     */
    protected List<LayerDefination> resolveUnorderedLayers(String layersPath) throws IOException {
        List<LayerDefination> layers = new ArrayList<LayerDefination>();

        File layersDir = new File(layersPath);
        // The root must be an existing directory; listFiles below relies on this check.
        if (!layersDir.exists() || !layersDir.isDirectory()) {
            throw new ERPException(ERPExceptionType.WARN, String.format("指定的路径并不是一个合法的层定义根目录：%s", layersPath));
        }

        // 获取路径下的所有层目录
        List<File> layerDirs = new ArrayList<>();
        // 需要排除方案层（app）和方案扩展层（ext）目录
        layerDirs.addAll(Arrays.asList(layersDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()){
                    // The app and ext layers come only from the folders generated in the temp
                    // directory below, so same-named folders under the root are skipped here.
                    if (file.getName().equals("app") || file.getName().equals("ext")) {
                        return false;
                    }
                    // 层名必须是3位的小写英文字母，并且必须存在层的binary目录和model目录
                    if (file.getName().matches("^[a-z]{3}$") &&
                            ObjectContainer.getInstance(LayerLocator.class).getLayerBinaryDir(file.getName()).exists() &&
                            ObjectContainer.getInstance(LayerLocator.class).getLayerModelDir(file.getName()).exists()) {
                        // Only names of exactly three lowercase letters qualify ("sys" passes,
                        // "Sys" and "core" fail), and the binary and model folders must exist at
                        // the locations LayerLocator reports.
                        return true;
                    }
                }
                return false;
            }
        })));

        // 如果系统中定义了方案，那么，需要构建方案层
        log.info("判断系统中是否存在方案、以及是否需要临时构建方案层");
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        // The app layer is generated only when solutions exist; without it the chain ends at the
        // highest folder-based layer.
        if (solutionDefinitionManager.haveSolutions()) {
            // 构建方案层
            log.info("系统中存在方案，构建临时的方案层，以确保可以解析出完整的层链");
            // The generated folder is wiped and rebuilt on every call, so its content reflects the
            // current run.
            Path solutionLayerDir = makeSolutionLayerDir();
            layerDirs.add(solutionLayerDir.toFile());

            // 继续判断有没有方案扩展
            log.info("判断系统中是否存在方案扩展包、以及是否需要临时构建方案扩展层");
            SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            if (solutionExtensionDefinitionManager.haveSolutionExtensions()) {
                if (!solutionDefinitionManager.haveSolutions()) {
                    throw new ERPException("层解析错误，系统中存在方案扩展层，但缺少方案层");
                }
                // 构建方案扩展层
                log.info("系统中存在方案扩展包，构建临时的方案扩展层，以确保可以解析出完整的层链");
                // The generated ext layer names app as its lower layer, which puts it directly
                // above the app layer in the chain.
                Path solutionExtensionLayerDir = makeExntensionLayerDir();
                layerDirs.add(solutionExtensionLayerDir.toFile());
            } else {
                log.info("系统中并不存在方案扩展包，无需构建临时的方案扩展层");
            }
        } else {
            log.info("系统中并不存在方案，无需构建临时的方案层");
        }

        // 解析目录下的每一套层
        for (File layerDir : layerDirs) {
            // The deployment mode (Package or Source) is fixed inside resolveLayer, and the
            // duplicate rule below depends on it.
            LayerDefination layer = resolveLayer(layerDir);

            // 检查当前列表中是否存在相同名称的层定义，如果存在两个同名的层，
            // 规则是Package部署模式的层优先于源码部署模式的层
            LayerDefination existedLayer = tryGetLayerInList(layers, layer.getLayerName());
            if (existedLayer == null) {
                // Insertion order does not matter, because resolveLayers orders layers only by
                // their lower-layer links.
                layers.add(0, layer);
            } else {
                log.warn(String.format("系统中存在两个%s层，将以Package部署模式的层优先！", layer.getLayerName()));

                // The warning is logged before the modes are compared, even when a case below then
                // throws. Source then Package replaces the kept layer, Package then Source keeps
                // it, and matching modes are an error.
                if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Source &&
                        layer.getDeploymentMode() == LayerDeploymentMode.Package) {
                    // 如果存在的层，是源码部署模式
                    // 然后当前层是Package部署模式，那么，需要删除已存在的层定义，并插入当前的层
                    removeLayerInList(layers, layer.getLayerName());
                    layers.add(0, layer);
                } else if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Package &&
                        layer.getDeploymentMode() == LayerDeploymentMode.Source) {
                    // 如果存在的层是Package部署模式的，而当前层是源码部署模式的，那么，就不处理了，保持现状
                    continue;
                } else if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Package &&
                        layer.getDeploymentMode() == LayerDeploymentMode.Package) {
                    // 如果两个层都是Package模式的，那么报错吧
                    throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个Package部署模式的%s层！", layer.getLayerName()));
                } else if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Source &&
                        layer.getDeploymentMode() == LayerDeploymentMode.Source) {
                    // 如果两个层都是源码部署模式，不可能存在两个！
                    throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个源代码部署模式的%s层！", layer.getLayerName()));
                }
            }
        }

        // 层列表
        return layers;
    }

    /**
     * 构建出方案层所在的目录，于系统临时目录下
     *
     * @return 返回构建出的方案层目录
     */
    @Override
    public Path makeSolutionLayerDir() {
        // 构造临时目录下的方案层目录
        try {
            // The folder is <temp>/layer_app; an existing one is deleted first by makeLayerDir.
            Path solutionLayerDir = Paths.get(FileUtils.getTempDirectoryPath(), String.format("layer_%s", "app"));
            // The generated app layer declares "art" as its lower layer, with version 1.0.0 for
            // both itself and that lower layer.
            makeLayerDir("app", "art", solutionLayerDir);
            return solutionLayerDir;
        } catch (IOException ex) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("创建方案层目录错误：%s", String.format("layer_%s", "app")), ex);
        }
    }

    /**
     * 构建方案扩展层所在的目录，于系统临时目录下
     *
     * @return 返回构建出的方案扩展层目录
     */
    @Override
    public Path makeExntensionLayerDir() {
        // 构造临时目录下的方案扩展层目录
        try {
            Path solutionExtensionLayerDir = Paths.get(FileUtils.getTempDirectoryPath(), String.format("layer_%s", "ext"));
            // The ext layer is generated with app as its lower layer so it stacks on top of the
            // solution layer.
            makeLayerDir("ext", "app", solutionExtensionLayerDir);
            return solutionExtensionLayerDir;
        } catch (IOException ex) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("创建方案扩展层目录错误：%s", String.format("layer_%s", "ext")), ex);
        }
    }

    /**
     * 在目标目录构造指定名称的层级文件夹
     *
     * @param layerName   要构造的层名称
     * @param lowerLayer  要构造的层的下层名称
     * @param targetDir   要构造层目录的地址
     * @throws IOException 有可能会抛出的IO异常
     */
    private void makeLayerDir(String layerName, String lowerLayer, Path targetDir) throws IOException {
        // 先要清空目标目录
        try {
            // A failure while clearing is only logged; if a plain file remains at the path,
            // createDirectories below throws an IOException, which the callers wrap in
            // ERPException.
            if (Files.exists(targetDir)) {
                if (Files.isDirectory(targetDir)) {
                    FileUtils.deleteDirectory(targetDir.toFile());
                } else {
                    Files.delete(targetDir);
                }
            }
        } catch (Exception e) {
            log.warn(String.format("清空目录错误：%s", targetDir.toString()), e);
        }
        Files.createDirectories(targetDir);

        // 在层目录下，需要构造出层的二进制目录
        Path binary = targetDir.resolve("binary");
        // resolveLayer records the binary folder as the layer's binary directory, so it is created
        // even though it stays empty.
        Files.createDirectories(binary);

        // 以及层的模型目录
        Path modelDir = targetDir.resolve("model");
        // resolveLayer rejects a layer folder without this model folder.
        Files.createDirectories(modelDir);

        // 以及模型目录下的got子目录
        Path got = modelDir.resolve("got");
        // No .got file is placed here, so resolveLayer treats the generated layer as a source
        // model, and that requires a got folder next to Layer.xml.
        Files.createDirectories(got);

        // 构造好got的所有子目录
        Files.createDirectories(got.resolve("datadictionary/datatypes"));
        Files.createDirectories(got.resolve("datadictionary/enums"));
        Files.createDirectories(got.resolve("datadictionary/tables"));
        Files.createDirectories(got.resolve("forms"));
        Files.createDirectories(got.resolve("menuitems"));
        Files.createDirectories(got.resolve("menus"));
        Files.createDirectories(got.resolve("classes"));
        Files.createDirectories(got.resolve("reports"));
        Files.createDirectories(modelDir.resolve("resource"));

        // 生成层的描述文件
        LayerDefiner definer = ObjectContainer.getInstance(LayerDefiner.class);
        // Source-mode resolution reads Layer.xml from the model folder, so the definition written
        // here is what resolveLayerModelDir later parses to get the layer name and the lower-layer
        // link.
        definer.defineLayer(modelDir.toString(), layerName, "1.0.0", lowerLayer, "1.0.0", true);
    }

    /**
     * 根据指定的层目录路径，分析出层定义
     * @param layerPath 层目录路径
     * @return 返回层定义
     */
    @Override
    public LayerDefination resolveLayer(String layerPath) throws IOException {
        // 判断模型目录是否存在
        File modelDir = new File(layerPath, "model");
        // The private overload repeats this check, so the public entry only fails earlier with a
        // different message.
        if (!modelDir.isDirectory() || !modelDir.exists()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的层目录，不存在GOT模型目录%s：%s", "model", layerPath));
        }

        // 分析出层目录下的层定义
        return resolveLayer(new File(layerPath));
    }

    /**
     * 根据层的所在目录，解析出层的定义
     *
     * @param layerPath 层的所在目录
     * @return 返回分析后的层定义
     */
    private LayerDefination resolveLayer(File layerPath) throws IOException {
        // 传入的参数是层目录，开始查找层的模型目录
        File layerModelPath = null;
        // 层目录下必须存在层的模型目录
        File layerModelDir = new File(layerPath, "model");
        if (!layerModelDir.isDirectory() || !layerModelDir.exists()) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("层目录结构错误，不存在GOT模型目录%s：%s", "model", layerPath.getAbsolutePath()));
        }

        // A null result from listFiles is handled below the same way as an empty one.
        File[] gotPackageFiles = layerModelDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // 结尾为.got的文件将被认为是层打包文件，模型目录下只能存在一个
                return file.isFile() && file.getName().endsWith(".got");
            }
        });
        // 如果没有打包文件，则以源模型的形式处理，如果有一个打包文件，则以打包文件的形式处理，如果超过一个，则提示错误
        if (gotPackageFiles == null || gotPackageFiles.length == 0) {
            // 模型目录下必须包含层的配置文件和got目录，才以层目录下的模型进行解析
            File layerConfigFile = new File(layerModelDir, "Layer.xml");
            File gotDir = new File(layerModelDir, "got");
            // Without .got files, the folder counts as a source model only if both Layer.xml and
            // the got folder are present; anything else is an unrecognised layer.
            if (layerConfigFile.isFile() && layerConfigFile.exists() && gotDir.isDirectory() && gotDir.exists()) {
                layerModelPath = layerModelDir;
            } else {
                // 无法识别层
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("无效的层目录，层模型无法识别：%s", layerPath.getAbsolutePath()));
            }
        } else if (gotPackageFiles.length == 1) {
            // Exactly one package file wins over any source content in the same model folder.
            layerModelPath = gotPackageFiles[0];
        } else {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("层目录结构错误，层模型目录下存在多个%s文件：%s", ".got", layerPath.getAbsolutePath()));
        }

        LayerDefination layer = null;
        // isFile tells the two forms apart, because the source form stores the model folder and
        // the package form stores the .got file.
        if (layerModelPath.isFile()) {
            // 如果是打包文件，则解析为层对象
            layer = resolveLayerPackage(layerModelPath.getAbsolutePath());
            // 如果是打包的形式，则当作为Package来处理
            layer.setLayerDeploymentMode(LayerDeploymentMode.Package);
        } else {
            // The generated app and ext folders are always in source form, so their mode is taken
            // from the solution managers. If no solution is deployed from source, the app layer
            // counts as Package and therefore takes precedence over a source-mode app layer in the
            // duplicate rule.
            layer = resolveLayerModelDir(layerModelPath.getAbsolutePath());
            // 如果是源代码的形式，则当作为Source来处理
            // 方案层和方案扩展层则根据方案（扩展）的部署模式来确定
            if ("app".equals(layer.getLayerName())) {
                // 如果存在源代码部署的方案，则为Source模式，否则为Package模式
                SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
                if (solutionDefinitionManager.getSolutions(SolutionDeploymentMode.Source).size() > 0) {
                    layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
                } else {
                    layer.setLayerDeploymentMode(LayerDeploymentMode.Package);
                }
            } else if ("ext".equals(layer.getLayerName())) {
                // 如果存在源代码部署的方案扩展，则为Source模式，否则为Package模式
                SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
                if (solutionExtensionDefinitionManager.getSolutionExtensions(SolutionExtensionDeploymentMode.Source).size() > 0) {
                    layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
                } else {
                    layer.setLayerDeploymentMode(LayerDeploymentMode.Package);
                }
            } else {
                layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
            }
        }
        // The layer directory is always the original folder, while for a package the model
        // directory set earlier points at the temp extraction.
        layer.setLayerDir(layerPath.getAbsolutePath());
        // 设置层的二进制目录
        layer.setLayerBinaryDir(new File(layerPath, "binary").getAbsolutePath());
        return layer;
    }

    /**
     * 在已存在的层列表中查找指定的层名称，如果找到了则将其返回，找不到则直接返回null
     *
     * @param layers          层列表
     * @param layerName       层名称
     * @return                找到返回层定义，否则返回null
     */
    private LayerDefination tryGetLayerInList(List<LayerDefination> layers, String layerName) {
        // Returns the first layer whose name matches; comparison is case-sensitive.
        for (LayerDefination layer : layers) {
            if (layer.getLayerName().equals(layerName)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * 在已存在的层列表中删除指定的层名称
     *
     * @param layers          层列表
     * @param layerName       层名称
     */
    private void removeLayerInList(List<LayerDefination> layers, String layerName) {
        int size = layers.size();
        // Walking from the end keeps the indices still to be visited valid after each removal, and
        // all matching entries are removed, not just the first.
        for (int i = size - 1; i >= 0; --i) {
            if (layers.get(i).getLayerName().equals(layerName)) {
                layers.remove(i);
            }
        }
    }

    /**
     * 从层的打包文件中分析出层的所有信息
     *
     * @param layerModelPath 层定义文件（got文件）的全路径
     * @return 返回层定义
     */
    private LayerDefination resolveLayerPackage(String layerModelPath) throws IOException {
        // 需要将打包文件解压到系统临时目录中
        File layerFile = new File(layerModelPath);
        // The extraction target is <temp>/<package file name>/model, for example
        // <temp>/sys.got/model for a package file named sys.got.
        File modelTempDir = new File(FileUtils.getTempDirectory(), layerFile.getName() + "/" + "model");
        // 检查临时目录是否已经存在，如果存在，则清空
        if (modelTempDir.isDirectory()) {
            try {
                // Clearing the old extraction keeps files from an earlier unzip from mixing with
                // the new content.
                FileUtils.deleteDirectory(modelTempDir);
            } catch (IOException e) {
                throw new ERPException("删除临时目录失败：", e);
            }
        } else {
            // Removes a plain file that may sit at the target path, so that mkdirs can create the
            // folder.
            modelTempDir.delete();
        }

        // 构造临时目录
        modelTempDir.mkdirs();

        // 解压打包文件到临时目录下
        ZipUtil.unZipFiles(layerModelPath, modelTempDir.getAbsolutePath());

        // 解压后，就当作层的模型目录来解析
        return resolveLayerModelDir(modelTempDir.getAbsolutePath());
    }

    /**
     * 从层的定义目录中分析出层的所有信息
     *
     * @param layerModelDir 层定义目录
     * @return 返回层定义
     */
    private LayerDefination resolveLayerModelDir(String layerModelDir) {
        try {
            // Layer.xml is read as UTF-8 from the given model folder, which is the extracted temp
            // folder in the package case.
            String file = layerModelDir + "/" + "Layer.xml";
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

            // 获得bom头，如果不是bom头，则重新打开文件
            int bom = reader.read();
            // If the first character is a byte-order mark, the reader is left positioned after it;
            // otherwise the file is reopened so that parsing starts at its first character.
            if (bom != 0xFEFF && bom != 0xFFFE) {
                reader.close();
                reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            }

            // 使用XMLReader接口来启动解析过程，不加载外部实体
            SAXReader builder = new SAXReader(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc;
            try {
                doc = builder.read(reader);
            } finally {
                // The reader is closed whether or not parsing succeeds.
                reader.close();
            }

            // 解析层的根结点
            Element root = doc.getRootElement();
            String rootName = root.getName();
            // The root element must be named "layer"; the error thrown here is itself wrapped by
            // the catch below.
            if (!"layer".equals(rootName)) {
                throw new ERPException(ERPExceptionType.WARN, "层的定义不合法");
            } else {
                String layerName = root.elementText("name");
                String layerVersion = root.elementText("version");
                String frameworkVersion = root.elementText("frameworkVersion");
                String lowerLayer = root.elementText("lowerLayer");
                String lowerLayerVersion = root.elementText("lowerLayerVersion");
                // elementText returns null for a missing child, and Boolean.valueOf(null) is
                // false, so enableSpec is true only for the text "true" in any letter case.
                boolean enableSpec = Boolean.valueOf(root.elementText("enableSpec"));

                LayerDefination layer = new LayerDefination();
                layer.setLayerName(layerName);
                layer.setLayerVersion(layerVersion);
                layer.setFrameworkVersion(frameworkVersion);

                // 找不到下层，说明自己就是层链的最底层
                if (lowerLayer == null || "".equals(lowerLayer)) {
                    layer.setLowerLayer("Dravedor_ERP_No_More_Layer");
                } else {
                    layer.setLowerLayer(lowerLayer);
                    layer.setLowerLayerVersion(lowerLayerVersion);
                }
                layer.setLayerModelDir(layerModelDir);
                layer.setEnableSpec(enableSpec);

                return layer;
            }
        } catch (Exception e) {
            // Every failure, including I/O, parse and the invalid root element, reaches the caller
            // as one ERPException with the cause attached.
            throw new ERPException("解析层时出现错误", e);
        }
    }
}
