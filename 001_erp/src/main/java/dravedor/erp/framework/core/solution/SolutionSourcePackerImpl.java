/*
 * Packs a named solution into a target directory as a classes jar, a source jar, a javadoc jar and
 * a copy of the solution's lib directory. packSolutionSource runs the steps in a fixed order
 * (classes, source, docs, then lib) and wraps any failure as a WARN ERPException that names the
 * solution. Definitions and directories come from SolutionDefinitionManager, SolutionLocator,
 * LayerLocator and DravedorEnvironment, all fetched from ObjectContainer. The doc step writes a
 * javadoc argument file and runs javadoc as a child process whose two output streams are drained
 * on their own threads. It then jars the generated HTML from a temporary directory and removes
 * that directory afterwards. isPack is the path filter all three walkers consult.
 */
package dravedor.erp.framework.core.solution;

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
import java.util.Iterator;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Solution源代码打包默认实现类<br>
 */
public class SolutionSourcePackerImpl implements SolutionSourcePacker {

	/** 日志输出 */
	private static Logger log = Logger.getLogger(SolutionSourcePackerImpl.class);

	@Override
	public void packSolutionSource(String solutionName, File targetPath) {
		try {
			// The target directory is created up front so that each jar written into it has an
			// existing parent; the result of mkdirs is not checked.
			if (!targetPath.exists()) {
				targetPath.mkdirs();
			}

			log.debug("pack class");
			packClass(solutionName, targetPath);
			log.debug("pack source");
			packSource(solutionName, targetPath);
			log.debug("pack doc");
			packDoc(solutionName, targetPath);

			log.debug("pack lib");
			// The lib directory is optional, so a solution without one still produces the three
			// jars.
			File solutionLibDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionLibDir(solutionName);
			if (solutionLibDir.exists())
				FileUtils.copyDirectoryToDirectory(solutionLibDir, targetPath);
		} catch (Exception e) {
			// Every exception from the steps is rewrapped here, including the ERPException that
			// packDoc throws on a non-zero javadoc exit code.
			throw new ERPException(ERPExceptionType.WARN, String.format("打包扩展源码时出现错误：%s", solutionName), e);
		}
	}

	/** 打包Class文件 */
	private void packClass(String solution, File targetPath) throws IOException {
		SolutionDefinition solutionDefinition = ObjectContainer
				.getInstance(SolutionDefinitionManager.class).getSolution(solution);

		// The classes jar is named after the solution, so a solution "crm" yields crm.jar in
		// targetPath.
		File classesJarFile = new File(targetPath, solution + ".jar");
		classesJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(Name.SEALED, "true");
		// Only the classes jar records the framework version in its manifest; the source and doc
		// jars omit it.
		mainAttributes.put(new Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classesJarFile), manifest)) {

			File classesDir = ObjectContainer.getInstance(SolutionLocator.class)
					.getSolutionClassesDir(solutionDefinition.getSolutionName());
			Collection<File> files = FileUtils.listFilesAndDirs(classesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// The walk lists the root directory too, and its relative path would start past the
			// end of its own absolute path, so the substring on the next lines would throw for it.
			files.remove(classesDir);
			for (File file : files) {

				// This strips the root prefix plus the separator, e.g. root /a/classes and file
				// /a/classes/com/x/A.class give com/x/A.class.
				String relativePath = file.getAbsolutePath().substring(classesDir.getAbsolutePath().length() + 1);
				if (!isPack(relativePath, solution))
					continue;
				if (file.isFile()) {
					// Jar entry names always use '/', so the platform separator is swapped, e.g.
					// com\x\A.class becomes com/x/A.class on Windows.
					JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
					jarEntry.setMethod(ZipEntry.DEFLATED);
					jarEntry.setTime(file.lastModified());

					jarOutputStream.putNextEntry(jarEntry);

					// The file is copied in 4096-byte chunks into the entry that is currently
					// open.
					byte[] readBuffer = new byte[4096];
					int readLength = 0;
					try (InputStream inputStream = new FileInputStream(file)) {
						while ((readLength = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, readLength);
						}
					}
				} else {
					// A trailing '/' marks a directory entry. A STORED entry needs its size and
					// CRC set before putNextEntry, so both are zero for this empty entry.
					JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
					jarEntry.setMethod(ZipEntry.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());

					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	/** 打包源文件 */
	private void packSource(String solutionName, File targetPath) throws IOException {

		SolutionDefinition solutionDefinition = ObjectContainer
				.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

		// The sources go to solution + "-source.jar", separate from the classes jar.
		File sourceJarFile = new File(targetPath, solutionName + "-source.jar");
		sourceJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(Name.SEALED, "true");

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {

			File solutionSourceDir = ObjectContainer.getInstance(SolutionLocator.class)
					.getSolutionSourceRootDir(solutionDefinition.getSolutionName());
			Collection<File> files = FileUtils.listFiles(solutionSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			for (File file : files) {
				// The relative path is computed the same way as in packClass and is reused as the
				// entry name below.
				String relativePath = file.getAbsolutePath().substring(solutionSourceDir.getAbsolutePath().length() + 1);
				if (!isPack(relativePath, solutionName))
					continue;
				JarEntry jarEntry = new JarEntry(file.getAbsolutePath()
						.substring(solutionSourceDir.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
				if (file.isFile()) {
					jarEntry.setMethod(ZipEntry.DEFLATED);
					jarEntry.setTime(file.lastModified());

					jarOutputStream.putNextEntry(jarEntry);

					byte[] readBuffer = new byte[4096];
					int readLength = 0;
					try (InputStream inputStream = new FileInputStream(file)) {
						while ((readLength = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, readLength);
						}
					}
				} else {
					// A STORED entry must have its size and CRC set before it is added; both are
					// zero because a directory has no content.
					jarEntry.setMethod(ZipEntry.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());

					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	/** 打包帮助文档 */
	@SuppressWarnings("unchecked")
	private void packDoc(String solution, File targetPath) throws Exception {
		// The current layer name serves both as the doc and window titles and as the starting
		// point of the layer walk below.
		String layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		SolutionDefinition solutionDefinition = ObjectContainer
				.getInstance(SolutionDefinitionManager.class).getSolution(solution);

		File docJarFile = new File(targetPath, solution + "-javadoc.jar");
		docJarFile.getParentFile().mkdirs();

		// Javadoc writes into a fresh UUID-named directory under the temp directory, so concurrent
		// runs do not share output.
		File docs = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		// All javadoc options go into this file and are passed as a single @file argument instead
		// of on the command line.
		final File argFile = File.createTempFile("javadoc-arguments", ".tmp");

		Collection<File> listFiles = null;

		ArrayList<String> args = new ArrayList<String>();

		// Path values are quoted (StringHelper.quoteArgument), so a space cannot split them.
		args.add("-d");
		args.add(StringHelper.quoteArgument(docs.getAbsolutePath()));

		File solutionSourceRootDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionSourceRootDir(solutionDefinition.getSolutionName());
		args.add("-sourcepath");
		args.add(StringHelper.quoteArgument(solutionSourceRootDir.getAbsolutePath()));

		args.add("-classpath");
		// The classpath collects the jars directly under baseDir/lib, the solution's compiled
		// classes, and the jars under libDir/framework and libDir/tomcat, without recursing.
		Collection<File> classpaths = FileUtils.listFiles(
				new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"),
				new String[] { "jar" }, false);
		classpaths.add(ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solution));
		classpaths.addAll(FileUtils.listFiles(
				new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "framework"),
				new String[] { "jar" }, false));
		classpaths.addAll(FileUtils.listFiles(
				new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "tomcat"),
				new String[] { "jar" }, false));
		// The walk stops when a layer's lowerLayer is the sentinel name or when getLayer returns
		// null for it.
		String lowerLayer = null;
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer(layer);
		// 依次向下层遍历，收集除app和ext层以外各层的库
		while (layerDefination != null) {
			if (!layerDefination.getLayerName().equals("app")
					&& !layerDefination.getLayerName().equals("ext"))
				classpaths.addAll(
						FileUtils.listFiles(ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(
								layerDefination.getLayerName()), new String[] { "jar" }, true));

			lowerLayer = layerDefination.getLowerLayer();
			if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);
		}

		// Each entry is prefixed with the path separator and the first character is dropped later,
		// e.g. [a.jar, b.jar] on Windows gives ";a.jar;b.jar" and then "a.jar;b.jar"; an empty
		// list gives "".
		StringBuffer buf_classpath = new StringBuffer();
		Iterator<File> classpathIterator = classpaths.iterator();
		while (classpathIterator.hasNext()) {
			buf_classpath.append(File.pathSeparatorChar);
			buf_classpath.append(classpathIterator.next().getAbsolutePath());
		}
		args.add(StringHelper.quoteArgument(buf_classpath.length() > 0 ? buf_classpath.substring(1) : ""));

		args.add("-protected");
		// These options are written as one string each, but the argument file is joined with
		// spaces, so javadoc reads the option and its value as two tokens.
		args.add("-source 1.7");
		args.add("-encoding UTF-8");
		args.add("-docencoding UTF-8");

		// The single quotes keep the title together as one argument in the argument file, e.g.
		// layer "base" gives 'base API'.
		args.add("-doctitle '" + layer + " API'");
		args.add("-windowtitle '" + layer + " API'");

		args.add("-use");
		args.add("-version");
		args.add("-author");
		args.add("-splitindex");

		// A FALSE file filter with a TRUE directory filter lists only directories, which become
		// candidate packages.
		listFiles = FileUtils.listFilesAndDirs(solutionSourceRootDir, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
		// The root itself is listed too; the substring below would throw for it.
		listFiles.remove(solutionSourceRootDir);
		for (File file : listFiles) {
			// Directories with no .java files directly inside them (subfolders are not checked)
			// are skipped, since they name no documentable package.
			if (FileUtils.listFiles(file, new String[] { "java" }, false).isEmpty())
				continue;

			String relativePath = file.getAbsolutePath()
					.substring(solutionSourceRootDir.getAbsolutePath().length() + 1);
			if (!isPack(relativePath, solution))
				continue;
			// A relative directory becomes a package name, e.g. com\x\y becomes com.x.y.
			args.add(relativePath.replace(File.separatorChar, '.'));
		}

		{
			// The argument file is written in UTF-8 with a space after each argument, and is
			// closed before javadoc starts reading it.
			final BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8"));
			try {
				for (int i = 0; i < args.size(); i++) {
					writer.write(args.get(i));
					writer.write(' ');
				}
			} finally {
				writer.close();
			}
		}

		// The temporary argument file and doc directory are removed even when a step below fails.
		try {
			// The javadoc executable is taken from Java/jdk/bin under the Dravedor directory, and
			// its only argument is the @-prefixed argument file.
			Process process = Runtime.getRuntime().exec(new String[] { new File(
					ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe")
							.getAbsolutePath(), "@" + argFile.getAbsolutePath() });

			// Standard output is read on its own thread so that javadoc does not stall on a full
			// pipe; the text is decoded as GBK and logged once at the end of the stream.
			new Thread(new Runnable() {

				@Override
				public void run() {
					InputStream input = null;
					StringBuffer buffer = new StringBuffer();
					try {
						input = process.getInputStream();
						byte[] bytes = new byte[2048];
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

			// Standard error is drained on a second thread for the same reason, and is logged only
			// when it is not empty.
			new Thread(new Runnable() {

				@Override
				public void run() {
					InputStream input = null;
					try {
						StringBuffer errorBuffer = new StringBuffer();
						input = process.getErrorStream();
						byte[] bytes = new byte[2048];
						int length = -1;
						while ((length = input.read(bytes)) != -1) {
							errorBuffer.append(new String(bytes, 0, length, "GBK"));
						}
						if (errorBuffer.length() > 0) {
							log.info(String.format("打包方案的JavaDoc时出现错误：%s", errorBuffer.toString()));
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

			// waitFor blocks until javadoc exits. A non-zero code aborts before any doc jar is
			// written, and the finally block still runs its cleanup.
			if (process.waitFor() != 0) {
				throw new ERPException(String.format("打包方案%s的JavaDoc失败，javadoc的退出码为：%d", solution, process.exitValue()));
			}

			// The argument file is no longer needed once javadoc has exited; the finally block
			// deletes it again in case this point was never reached.
			argFile.delete();
			Manifest manifest = new Manifest();
			Attributes mainAttributes = manifest.getMainAttributes();
			mainAttributes.put(Name.MANIFEST_VERSION, "1.0");
			try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(docJarFile), manifest)) {
				// Every generated file is packed recursively, named by its path relative to the
				// output directory, with '/' as the separator.
				listFiles = FileUtils.listFiles(docs, null, true);
				for (File file : listFiles) {
					JarEntry jarEntry = new JarEntry(
							file.getAbsolutePath().substring(docs.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
					jarEntry.setMethod(ZipEntry.DEFLATED);
					jarEntry.setTime(file.lastModified());

					jarOutputStream.putNextEntry(jarEntry);

					byte[] readBuffer = new byte[4096];
					int readLength = -1;
					try (InputStream inputStream = new FileInputStream(file)) {
						while ((readLength = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, readLength);
						}
					}
				}
			}
		} finally {
			// Cleanup errors are swallowed so that they cannot replace an exception already in
			// flight from the try block.
			try {
				if (docs != null && docs.exists()) {
					FileUtils.deleteDirectory(docs);
				}
			} catch (Exception e) {
			}

			try {
				argFile.delete();
			} catch (Exception e) {
			}
		}
	}

	/** 是否应当打包该文件 */
	private boolean isPack(String relativePath, String solutionName) {

		// A blank relative path is rejected and every other path is packed.
		if (StringHelper.isBlank(relativePath)) {
			return false;
		}

		return true;
	}
}
