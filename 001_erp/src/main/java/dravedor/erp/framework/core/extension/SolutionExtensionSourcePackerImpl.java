/*
 * Packs one solution extension into a target directory as a jar of compiled classes, a jar of
 * sources, a javadoc jar and a copy of its lib directory, in that order, so a failure in an
 * earlier step leaves the later outputs unbuilt. Directory locations come from
 * SolutionExtensionLocator, which is fetched from ObjectContainer at each use. The doc step writes
 * a javadoc argument file, runs the JDK javadoc executable as a child process, drains its output
 * on two threads and jars the generated pages from a temporary directory. Any exception from these
 * steps is rethrown as a WARN-type ERPException naming the solution.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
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
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class SolutionExtensionSourcePackerImpl implements SolutionExtensionSourcePacker {
	private static Logger log = Logger.getLogger(SolutionExtensionSourcePackerImpl.class);

	@Override
	public void packSolutionExtensionSource(String solutionName, File targetPath) {
		try {
			if (!targetPath.exists())
				targetPath.mkdirs();

			// 打包 class
			log.debug("pack class");
			packClass(solutionName, targetPath);

			// 打包Java源代码
			log.debug("pack source");
			packSource(solutionName, targetPath);

			// 打包JavaDoc
			log.debug("pack doc");
			packDoc(solutionName, targetPath);
			
			//复制lib
			log.debug("pack lib");
			// copyDirectoryToDirectory puts the lib folder itself inside targetPath, so the result
			// is targetPath/<libDirName>/..., and the step is silently skipped when the extension
			// has no lib folder.
			File solutionExtensionLibDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionLibDir(solutionName);
			if(solutionExtensionLibDir.exists())
				FileUtils.copyDirectoryToDirectory(solutionExtensionLibDir, targetPath);
		} catch (Exception e) {
			// Jars already written by earlier steps stay in targetPath, because nothing here
			// deletes them; the ERPException thrown by packDoc on a javadoc failure is also caught
			// and wrapped here.
			throw new ERPException(ERPExceptionType.WARN, String.format("打包方案扩展包源码时出现错误：%s", solutionName), e);
		}
	}

	private void packClass(String solutionName, File targetPath) throws IOException {
		// For solution "crm" this gives targetPath/crm.ext.jar; the parent is targetPath, which
		// the caller has already created.
		File classJarFile = new File(targetPath, solutionName + ".ext.jar");
		classJarFile.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		{
			attributes.put(new Attributes.Name("Manifest-Version"), "1.0");
			attributes.put(new Attributes.Name("Sealed"), "true");
			attributes.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
		}
		;

		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(classJarFile), manifest)) {
			File classesDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClassesDir(solutionName);
			Collection<File> files = FileUtils.listFilesAndDirs(classesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// listFilesAndDirs includes the root directory itself, and its relative-path substring
			// would start one character past the end of its own path, so it must be removed before
			// the loop.
			files.remove(classesDir);

			//按照文件层次结构找到所有资源文件
			for (File file : files) {
				// Strips the root path plus one separator, e.g. root /x/classes and file
				// /x/classes/a/B.class give a/B.class.
				String relativePath = file.getAbsolutePath().substring(classesDir.getAbsolutePath().length() + 1);

				if (isPack(relativePath, solutionName)) {// 判断是否应该打包
					if (file.isFile()) {
						// Jar entry names must use '/', so on Windows a\B.class becomes a/B.class.
						JarEntry entry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
						// With DEFLATED the stream computes size and CRC itself after the data is
						// written, so neither is set here.
						entry.setMethod(ZipEntry.DEFLATED);
						entry.setTime(file.lastModified());
						out.putNextEntry(entry);

						// Copies in 4 KB chunks until read returns -1; the per-file stream is
						// closed before the next entry starts.
						byte[] buf = new byte[4096];
						int len;
						try (InputStream in = new FileInputStream(file)) {
							while ((len = in.read(buf, 0, buf.length)) != -1)
								out.write(buf, 0, len);
						}
					} else {
						// Directory entries get a trailing slash and carry no data.
						JarEntry entry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
						// A STORED entry must have its size and CRC set before putNextEntry,
						// otherwise the zip stream rejects it; an empty body has size 0 and CRC 0.
						entry.setMethod(ZipEntry.STORED);
						entry.setSize(0);
						entry.setCrc(0);
						entry.setTime(file.lastModified());
						out.putNextEntry(entry);
					}
				}
			}
		}
	}

	private void packSource(String solutionName, File targetPath) throws IOException {
		// The definition is looked up only to pass its solution name to isPack, whose result
		// depends on relativePath alone.
		SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		// For solution "crm" the file is crm-source.ext.jar.
		File sourceJarFile = new File(targetPath, String.format("%s-source%s", solutionName, ".ext.jar"));
		sourceJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		{
			attributes.put(new Attributes.Name("Manifest-Version"), "1.0");
			attributes.put(new Attributes.Name("Sealed"), "true");
		}
		;

		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
			File sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceRootDir(solutionName);
			// Unlike packClass, listFiles returns files only, so the root is not in the collection
			// and no removal is needed.
			Collection<File> files = FileUtils.listFiles(sourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			for (File file : files) {
				String relativePath = file.getAbsolutePath().substring(sourceDir.getAbsolutePath().length() + 1);

				if (isPack(relativePath, solutionExtension.getSolutionDefinition().getSolutionName())) {// 判断是否应该打包
					if (file.isFile()) {
						JarEntry entry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
						entry.setMethod(ZipEntry.DEFLATED);
						entry.setTime(file.lastModified());
						out.putNextEntry(entry);

						byte[] buf = new byte[4096];
						int len;
						try (InputStream in = new FileInputStream(file)) {
							while ((len = in.read(buf, 0, buf.length)) != -1)
								out.write(buf, 0, len);
						}
					} else {
						JarEntry entry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
						entry.setMethod(ZipEntry.STORED);
						entry.setSize(0);
						entry.setCrc(0);
						entry.setTime(file.lastModified());
						out.putNextEntry(entry);
					}
				}
			}
		}
	}

	private void packDoc(String solutionName, File targetPath) throws Exception {
		// The current layer name is both the start of the classpath layer walk and the text of the
		// doc and window titles.
		String layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		File docJarFile = new File(targetPath, String.format("%s-javadoc%s", solutionName, ".ext.jar"));
		// A random UUID name keeps concurrent packs from sharing a docs directory; it is deleted
		// on javadoc failure and after jarring.
		File docs = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());

		// javadoc reads its options from this file via the @file argument, which keeps the command
		// line short however many packages and jars there are.
		File argFile = File.createTempFile("javadoc-arguments", ".tmp");
		ArrayList<String> args = new ArrayList<String>();

		// Path values are quoted (StringHelper.quoteArgument), so a space cannot split them.
		args.add("-d " + StringHelper.quoteArgument(docs.getAbsolutePath()));// docs目录
		File sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceRootDir(solutionName);
		args.add("-sourcepath " + StringHelper.quoteArgument(sourceDir.getAbsolutePath()));// 源文件目录
		// The value for -classpath is added as a separate quoted argument once the whole list is
		// known.
		args.add("-classpath");

		// Classpath order is base lib jars (recursive), the extension's classes directory, then
		// framework and tomcat jars (non-recursive), then layer libs.
		Collection<File> classpaths = FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"),
				new String[] { "jar" }, true);
		classpaths.add(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClassesDir(solutionName));
		classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "framework"), new String[] { "jar" }, false));
		classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "tomcat"), new String[] { "jar" }, false));

		// 当前层
		// 寻找当前层及以下所有层的lib（跳过app层与ext层）
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
		// Walks from the current layer downward. It stops at the "Dravedor_ERP_No_More_Layer" marker
		// or when a layer lookup returns null. The app and ext layers add no jars.
		while (currentLayer != null) {
			if (!currentLayer.getLayerName().equals("app") && !currentLayer.getLayerName().equals("ext")) {
				classpaths.addAll(FileUtils.listFiles(ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(currentLayer.getLayerName()), new String[] { "jar" }, true));
			}

			String lowerLayerName = currentLayer.getLowerLayer();
			if ("Dravedor_ERP_No_More_Layer".equals(lowerLayerName)) {
				break;
			} else {
				currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayerName);
			}
		}

		// Each path is prefixed with the separator and the first character is dropped, e.g.
		// [a.jar, b.jar] on Windows gives ";a.jar;b.jar", then "a.jar;b.jar"; an empty list gives
		// a quoted empty string.
		StringBuffer bufClasspath = new StringBuffer();
		for (File file : classpaths) {
			bufClasspath.append(File.pathSeparatorChar).append(file.getAbsolutePath());
		}

		args.add(StringHelper.quoteArgument(bufClasspath.length() > 0 ? bufClasspath.substring(1) : ""));
		args.add("-protected");
		args.add("-source 1.7");
		args.add("-encoding UTF-8");
		args.add("-docencoding UTF-8");
		// For layer "cus" this yields -doctitle 'cus API'; the quotes keep the two words one value
		// inside the argument file.
		args.add(new StringBuilder("-doctitle '" + layer).append(" API'").toString());
		args.add(new StringBuilder("-windowtitle '" + layer).append(" API'").toString());
		args.add("-use");
		args.add("-version");
		args.add("-author");
		args.add("-splitindex");

		//遍历所有包目录
		Collection<File> listFiles = FileUtils.listFilesAndDirs(sourceDir, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
		for (File file : listFiles) {
			//判断该目录下是否包含java文件
			if (!FileUtils.listFiles(file, new String[] { "java" }, false).isEmpty()) {
				String relativePath = file.getAbsolutePath().substring(sourceDir.getAbsolutePath().length() + 1);
				if (isPack(relativePath, solutionName)) // 判断是否应该打包
					args.add(relativePath.replace(File.separatorChar, '.'));
			}
		}

		//写入argfile
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8"));) {
			// Arguments are joined with single spaces, which is how javadoc splits an argument
			// file, hence the quoting of path values.
			for (int i = 0; i < args.size(); i++) {
				out.write(args.get(i));
				out.write(' ');
			}
		}

		// 调用jdk的javadoc工具生成javadoc
		Process process = Runtime.getRuntime().exec(new String[] { new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe").getAbsolutePath(), "@" + argFile.getAbsolutePath() });
		// stdout and stderr are each drained on their own thread so the child cannot stall on a
		// full pipe while waitFor blocks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream input = null;
				try {
					StringBuffer buffer = new StringBuffer();
					input = process.getInputStream();
					byte[] buf = new byte[2048];
					int len = -1;
					while ((len = input.read(buf)) != -1) {
						// stdout is decoded as GBK in 2 KB chunks, while the stderr reader below
						// uses the platform default charset.
						buffer.append(new String(buf, 0, len, "GBK"));
					}

					log.info(buffer.toString());
				} catch (IOException e) {
					// do nth.
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						// do nth.
					}
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream input = null;
				try {
					StringBuffer buffer = new StringBuffer();
					input = process.getErrorStream();
					byte[] buf = new byte[2048];
					int len = -1;
					while ((len = input.read(buf)) != -1) {
						buffer.append(new String(buf, 0, len));
					}

					if (buffer.length() > 0) {
						// javadoc errors are only logged at debug; a non-zero exit code fails the
						// pack below.
						log.debug(String.format("打包方案扩展包的JavaDoc时出现错误：%s", buffer.toString()));
					}
				} catch (IOException e) {
					// do nth.
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						// do nth.
					}
				}
			}
		}).start();
		// waitFor returns when javadoc exits; the reader threads are not joined, so their log
		// lines may appear after this method continues.
		int exitValue = process.waitFor();

		//将Doc打包
		argFile.delete();
		if (exitValue != 0) {
			FileUtils.deleteQuietly(docs);
			throw new ERPException(String.format("打包方案扩展包%s的JavaDoc失败，javadoc的退出码为：%d", solutionName, exitValue));
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		{
			attributes.put(new Attributes.Name("Manifest-Version"), "1.0");
		}
		;

		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(docJarFile), manifest)) {
			// A null extension array means every file, recursively, so all generated pages and
			// resources go into the jar.
			Collection<File> files = FileUtils.listFiles(docs, null, true);
			for (File file : files) {
				// Entry names are relative to the docs directory with '/' separators, e.g.
				// docs\com\acme\index.html becomes com/acme/index.html.
				JarEntry entry = new JarEntry(file.getAbsolutePath().substring(docs.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
				entry.setMethod(ZipEntry.DEFLATED);
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);

				byte[] buf = new byte[4096];
				int len;
				try (InputStream in = new FileInputStream(file)) {
					while ((len = in.read(buf, 0, buf.length)) != -1)
						out.write(buf, 0, len);
				}
			}
		}

		// 清除临时文件
		try {
			// Cleanup failures are swallowed so an already written javadoc jar is not reported as
			// a failed pack.
			FileUtils.deleteDirectory(docs);
		} catch (Exception e) {
		}

		try {
			argFile.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false only for a blank relative path and true otherwise; the solutionName argument
	 * does not affect the result.
	 */
	private boolean isPack(String relativePath, String solutionName) {
		if (StringHelper.isBlank(relativePath)) { // 过滤空路径
			return false;
		}

		return true;
	}
}
