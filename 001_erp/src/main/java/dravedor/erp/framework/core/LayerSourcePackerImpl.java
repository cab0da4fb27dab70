/*
 * Builds three jars for one layer in a target directory (compiled classes, sources and generated
 * javadoc), then copies the layer's lib directory next to them. packLayerSource runs the steps in
 * that order. Each pack method walks a directory tree, turns each path relative to its root into a
 * slash-separated entry name, and streams file bytes into the jar in 4 KB chunks. Layer
 * directories come from LayerLocator and LayerDefinationManager, both obtained through
 * ObjectContainer. isPack is the shared filter for every relative path, and packDoc runs javadoc
 * as a child process into a temporary directory before jarring its output.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class LayerSourcePackerImpl implements LayerSourcePacker {

	private static Logger	log	= Logger.getLogger(LayerSourcePackerImpl.class);

	@Override
	public void packLayerSource(String layer, File targetPath) {

		// Any failure from the three pack steps or the lib copy, checked or unchecked, is rethrown
		// as an ERPException carrying the cause, so callers handle a single exception type.
		try {
			if (!targetPath.exists()) {
				targetPath.mkdirs();
			}

			log.debug("pack class");
			packClass(layer, targetPath);

			log.debug("pack source");
			packSource(layer, targetPath);

			log.debug("pack doc");
			packDoc(layer, targetPath);

			File layerLibDir = ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layer);

			// The lib directory is copied only when the layer has one; a layer without it still
			// gets its three jars.
			if (layerLibDir.exists()) {
				FileUtils.copyDirectoryToDirectory(layerLibDir, targetPath);
			}

		} catch (Exception ex) {
			throw new ERPException("打包层源码时出现错误：", ex);
		}
	}

	private void packClass(String layer, File targetPath) throws IOException {

		// Jar name pattern: layer "abc" gives layer_abc.jar, and the source and javadoc jars add
		// -source and -javadoc before the extension.
		File classJarFile = new File(targetPath, String.format("layer_%s.jar", layer));
		classJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(new Name("Manifest-Version"), "1.0");
		mainAttributes.put(new Name("Sealed"), "true");
		// The classes jar alone records the framework version in its manifest, which ties the
		// bytecode to the framework it was built against.
		mainAttributes.put(new Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());

		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classJarFile), manifest)) {
			File layerClassesDir = new File(layerDefination.getLayerBinaryDir(), "classes");
			if (!layerClassesDir.exists()) {
				throw new ERPException(String.format("层%s字节码文件目录不存在：%s", layer, layerClassesDir.getAbsolutePath()));
			}

			// The listing includes directories as well as files; the root itself is removed so
			// that no entry is built from an empty relative path.
			Collection<File> files = FileUtils.listFilesAndDirs(layerClassesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			files.remove(layerClassesDir);
			for (File file : files) {
				// Cuts the root prefix and one separator: root /x/classes and file
				// /x/classes/a/B.class give a/B.class.
				String relativePath = file.getAbsolutePath().substring(layerClassesDir.getAbsolutePath().length() + 1);
				if (!isPack(relativePath, layer)) {
					continue;
				}
				if (file.isFile()) {
					// Zip entry names use '/' whatever the platform separator is, so a\B.class on
					// Windows becomes a/B.class.
					JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
					jarEntry.setMethod(ZipEntry.DEFLATED);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);

					byte[] readBuffer = new byte[4096];
					try (InputStream inputStream = new FileInputStream(file)) {
						int bytesIn = 0;
						while ((bytesIn = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, bytesIn);
						}
					}
				} else {
					// Directory entries end in '/' and are STORED, and a STORED entry needs its
					// size and CRC set before putNextEntry, hence 0 for both.
					JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
					jarEntry.setMethod(ZipEntry.STORED);
					jarEntry.setTime(file.lastModified());
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	private void packSource(String layer, File targetPath) throws IOException {
		File sourceJarFile = new File(targetPath, "layer_" + layer + "-source.jar");
		sourceJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(new Name("Manifest-Version"), "1.0");
		mainAttributes.put(new Name("Sealed"), "true");

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
			// Sources are taken from the layer's source root dir, while packDoc reads packages
			// from getLayerSourceDir.
			File layerSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceRootDir(layer);

			Collection<File> files = FileUtils.listFiles(layerSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			for (File file : files) {

				String relativePath = file.getAbsolutePath().substring(layerSourceDir.getAbsolutePath().length() + 1);
				if (!isPack(relativePath, layer)) {
					continue;
				}

				JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
				if (file.isFile()) {
					jarEntry.setMethod(ZipEntry.DEFLATED);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);

					byte[] readBuffer = new byte[4096];
					try (InputStream inputStream = new FileInputStream(file)) {
						int bytesIn = 0;
						while ((bytesIn = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, bytesIn);
						}
					}
				} else {
					jarEntry.setMethod(ZipEntry.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	private void packDoc(String layer, File targetPath) throws Exception {
		File docJarFile = new File(targetPath, "layer_" + layer + "-javadoc.jar");
		docJarFile.getParentFile().mkdirs();

		// javadoc writes into a fresh UUID-named directory under the temp dir, so separate runs
		// keep their output apart; the directory is removed once jarred.
		File docs = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		docs.mkdirs();

		// Arguments go into a file that is passed as @file, which keeps the command line short
		// however many packages and jars there are.
		File argFile = File.createTempFile("javadoc-arguments", ".tmp");
		final ArrayList<String> args = new ArrayList<>();
		// Path values are quoted (StringHelper.quoteArgument), so a space cannot split them.
		args.add("-d");
		args.add(StringHelper.quoteArgument(docs.getAbsolutePath()));

		args.add("-sourcepath");
		File layerSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer);
		args.add(StringHelper.quoteArgument(layerSourceDir.getAbsolutePath()));

		args.add("-classpath");
		// The classpath gathers the base lib jars recursively, then the layer's classes dir, then
		// jars directly inside two named subdirectories of the lib dir.
		Collection<File> classpaths = FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"), new String[] { "jar" }, true);
		classpaths.add(ObjectContainer.getInstance(LayerLocator.class).getLayerClassesDir(layer));
		classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "framework"), new String[] { "jar" }, false));
		classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "tomcat"), new String[] { "jar" }, false));

		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);

		String lowerLayer;
		// Walks from this layer down the chain, adding each layer's lib jars; it stops at the
		// "Dravedor_ERP_No_More_Layer" marker or when no definition is found.
		while (layerDefination != null) {
			classpaths.addAll(FileUtils.listFiles(ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layerDefination.getLayerName()), new String[] { "jar" }, true));
			lowerLayer = layerDefination.getLowerLayer();
			if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);
		}

		// Each path is prefixed with the separator and the first character is then dropped, so
		// paths a and b give a;b on Windows; an empty list yields an empty quoted value.
		StringBuffer buf_classpath = new StringBuffer();
		for (File classpath : classpaths) {
			buf_classpath.append(File.pathSeparatorChar).append(classpath.getAbsolutePath());
		}
		args.add(StringHelper.quoteArgument(buf_classpath.length() > 0 ? buf_classpath.substring(1) : ""));

		args.add("-protected");
		// Options with values are added as one string each; because the argument file is written
		// space-separated, javadoc still reads option and value as separate tokens.
		args.add("-source 1.7");
		args.add("-encoding UTF-8");
		args.add("-docencoding UTF-8");
		// Single quotes keep the layer name and "API" together as one title value.
		args.add("-doctitle '" + layer + " API'");
		args.add("-windowtitle '" + layer + " API'");
		args.add("-use");
		args.add("-version");
		args.add("-author");
		args.add("-splitindex");

		File source = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer);
		// Only directories are listed (the file filter rejects everything), and each one that
		// directly holds at least one .java file becomes a package argument.
		Collection<File> listFiles = FileUtils.listFilesAndDirs(source, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
		for (File file : listFiles) {
			if (FileUtils.listFiles(file, new String[] { "java" }, false).isEmpty()) {
				continue;
			}

			// The package name comes from the path relative to the source dir: com/x/y becomes
			// com.x.y.
			String name = file.getAbsolutePath().substring(layerSourceDir.getAbsolutePath().length() + 1);
			if (!isPack(name, layer)) {
				continue;
			}
			args.add(name.replace(File.separatorChar, '.'));
		}
		// Arguments are written in UTF-8, each followed by a space, which matches the -encoding
		// given to javadoc.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8"));
		try {
			for (int i = 0; i < args.size(); i++) {
				writer.write(args.get(i));
				writer.write(' ');
			}
		} finally {
			writer.close();
		}

		// Runs the bundled JDK's javadoc.exe under the Dravedor directory with the argument file.
		final Process process = Runtime.getRuntime().exec(new String[] { new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe").getAbsolutePath(),
				"@" + argFile.getAbsolutePath() });

		// Stdout and stderr are drained on their own threads so the child cannot stall on a full
		// pipe while waitFor blocks; stdout is decoded as GBK and logged at info.
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream input = null;
				try {
					final StringBuffer buffer = new StringBuffer();
					input = process.getInputStream();
					final byte[] bytes = new byte[2048];
					int length = -1;
					while ((length = input.read(bytes)) != -1) {
						buffer.append(new String(bytes, 0, length, "GBK"));
					}
					log.info(buffer.toString());
				} catch (IOException e) {
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();

		// Stderr is decoded with the platform default charset and logged at debug only when
		// non-empty.
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream input = null;
				try {
					final StringBuffer errorBuffer = new StringBuffer();
					input = process.getErrorStream();
					final byte[] bytes = new byte[2048];
					int length = -1;
					while ((length = input.read(bytes)) != -1) {
						errorBuffer.append(new String(bytes, 0, length));
					}
					if (errorBuffer.length() > 0) {
						log.debug(String.format("打包层的JavaDoc时出现错误：%s", errorBuffer.toString()));
					}
				} catch (IOException e) {
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();

		// Blocks until javadoc exits; the jar below is built from whatever the docs directory
		// holds at that point.
		process.waitFor();

		argFile.delete();

		// 引用清单，将生成的文档放到jar包中
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(new Name("Manifest-Version"), "1.0");

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(docJarFile), manifest)) {
			// A null extension array lists every file, recursively, so all generated pages and
			// resources go into the jar.
			Collection<File> files = FileUtils.listFiles(docs, null, true);

			for (File file : files) {
				// Entry names are relative to the docs directory, so index.html sits at the jar
				// root.
				JarEntry jarEntry = new JarEntry(file.getAbsolutePath().substring(docs.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
				jarEntry.setMethod(ZipEntry.DEFLATED);
				jarEntry.setTime(file.lastModified());

				jarOutputStream.putNextEntry(jarEntry);

				byte[] readBuffer = new byte[4096];

				try (InputStream inputStream = new FileInputStream(file)) {
					int bytesIn = 0;
					while ((bytesIn = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
						jarOutputStream.write(readBuffer, 0, bytesIn);
					}
				}
			}
		}

		// Cleanup errors are swallowed so that a failed delete of temporary output does not fail
		// an otherwise finished pack.
		try {
			FileUtils.deleteDirectory(docs);
		} catch (Exception e) {
		}

		try {
			argFile.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * 依照打包源码的规则，判断文件是否需要被打包
	 * 
	 * @param relativePath
	 *            文件相对于层源码根目录的相对路径
	 * @param layerName
	 *            层名
	 * @return 需要打包返回true，否则返回false
	 */
	private boolean isPack(String relativePath, String layerName) {
		// Every non-blank relative path is packed; blank paths are the only ones skipped.
		if (StringHelper.isBlank(relativePath)) {
			return false;
		}

		return true;
	}
}
