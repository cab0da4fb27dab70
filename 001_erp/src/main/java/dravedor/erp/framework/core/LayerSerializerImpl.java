/*
 * Packs a layer into a private binary package under the working directory's BakProject folder.
 * packLayer validates the layer and then creates a random temporary directory. The layer's model
 * files are zipped into model/layer_<name>.got, its Java resources go under binary/, and both
 * folders are zipped into layer_<name>.lyr. With multiLayer, each lower layer down the chain also
 * becomes a .lyr, and all of them are zipped into one .lyrs; otherwise the single .lyr is copied
 * out. The temporary directory is deleted in a finally block, even when packing fails.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 用于将当前层的model及资源打包，并序列化成一个私有的二进制包
 */
class LayerSerializerImpl implements LayerSerializer {

	private static Logger log = Logger.getLogger(LayerSerializerImpl.class);
	

	@Override
	public void packLayer(String layer,String version,boolean multiLayer) {
		log.info(String.format("开始将层%s序列化为私有协议的二进制包",layer));
		log.info("检查层的合法性及一致性");
		LayerValidator layerValidator = ObjectContainer.getInstance(LayerValidator.class);
		layerValidator.validate(layer);
		// The random UUID suffix keeps repeated or concurrent packs from sharing a scratch
		// directory.
		File targetPath =new File(FileUtils.getTempDirectory(),"LayerPack" + UUID.randomUUID().toString());
		targetPath.mkdirs();
		try {
			// Order matters: packLayerPackage zips whatever sits in targetPath, so model and
			// binary must be filled first.
			packGOTResource(layer, new File(targetPath,"model"));
			
			packJavaResource(layer, new File(targetPath,"binary"));
			
			packLayerPackage(layer,version, targetPath,multiLayer);
		} finally {
			try {
				// A cleanup failure is only logged, so it does not replace an exception thrown
				// while packing.
				FileUtils.deleteDirectory(targetPath);
			} catch (IOException e) {
				log.warn(String.format("删除层打包中间过程资源目录异常：%s", targetPath.getAbsolutePath()),e);
			}
		}
	}

	/**
	 * 打包层的model资源目录
	 * <p>文件将被打包到targetPath下，并命名为layer_层名.got
	 */
	private  void  packGOTResource(String layer,File targetPath) {
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
		File layerModelDir = new File(layerDefination.getLayerModelDir());
		// A missing model directory, or one that is not a directory, aborts the whole pack with a
		// WARN-type ERPException.
		if (layerModelDir.exists()&&layerModelDir.isDirectory()) {
			File gotPack = new File(targetPath,String.format("layer_%s%s", layer,".got"));
			gotPack.getParentFile().mkdirs();
			try {
				// The empty prefix puts the directory's children at the archive root rather than
				// the directory itself.
				ZipUtil.zipFiles(gotPack, "", layerModelDir.listFiles());
				log.info(String.format("成功打包层的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
			} catch (IOException e) {
				throw new ERPException("将层导出为GOT包时出现错误！",e);
			}
		}else {
			throw new ERPException(ERPExceptionType.WARN, String.format("指定位置不存在层的模型及资源文件：%s", layerModelDir.getAbsolutePath()));
		}
	}

	/**
	 * 打包层的java资源到targetPath下
	 */
	private  void packJavaResource(String layer,File targetPath) {
		LayerSourcePacker layerSourcePacker = ObjectContainer.getInstance(LayerSourcePacker.class);
		layerSourcePacker.packLayerSource(layer,targetPath);
		log.info("成功打包层的Java资源");
	}
	
	/**
	 * 将当前层的模型包及类包合并成.lyr包，并存储于工作目录的BakProject下；
	 * multiLayer时连同所有下层的.lyr包一起合并成.lyrs包
	 */
	private  void packLayerPackage(String layerName,String version,File targetPath,boolean multiLayer) {
		try {
			List<File> lyrs = new ArrayList<File>();
			File layerPack = new File(targetPath, "layer_" + layerName + ".lyr");
			// At this point targetPath holds only model and binary, so the .lyr contains just
			// those two folders.
			ZipUtil.zipFiles(layerPack, "", targetPath.listFiles());
			lyrs.add(layerPack);
			if(multiLayer) {
				LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
				LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
				// Walks down the chain of lower layers until the sentinel name marks the bottom;
				// for example A -> B -> sentinel yields layer_A.lyr and layer_B.lyr.
				while(!"Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer())) {
					layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
					layerPack = new File(targetPath, "layer_" + layerDefination.getLayerName() + ".lyr");
					if(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
						// 源码部署的层需要先打包模型及Java资源
						File layerPackTempDir = new File(targetPath,UUID.randomUUID().toString());
						layerPackTempDir.mkdirs();						
						packGOTResource(layerDefination.getLayerName(), new File(layerPackTempDir,"model"));						
						packJavaResource(layerDefination.getLayerName(), new File(layerPackTempDir,"binary"));
						ZipUtil.zipFiles(layerPack, "", layerPackTempDir.listFiles());		
					}else {						
						// A layer not deployed as source is zipped straight from its layer
						// directory.
						ZipUtil.zipFiles(layerPack, "", new File(layerDefination.getLayerDir()).listFiles());
					}
					lyrs.add(layerPack);
				}
				String packName;
				// A null or empty version drops the suffix, so the name is layer_A.lyrs instead of
				// layer_A_1.0.lyrs.
				if(version == null || "".equals(version)) {
					packName = "layer_" + layerName + ".lyrs";
				}else {
					packName = "layer_" + layerName +"_"+ version + ".lyrs";
				}
				File layerPackage = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject/"+packName);
				ZipUtil.zipFiles(layerPackage, "", lyrs.toArray(new File[lyrs.size()]));
				// Returning here skips the single-layer copy below.
				return;
			}
			String packName;
			if(version == null || "".equals(version)) {
				packName = "layer_" + layerName + ".lyr";
			}else {
				packName = "layer_" + layerName +"_"+ version + ".lyr";
			}
			File layerPackage = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject/"+packName);
			// In single-layer mode the .lyr is copied unchanged rather than zipped again.
			FileUtils.copyFile(lyrs.get(0), layerPackage);
			return;
		} catch (IOException e) {
			throw new ERPException(String.format("打包层%s的整体部署包时出现错误：", layerName),e);
		}
	}
}
