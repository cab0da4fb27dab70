/*
 * Tests how layers are resolved into a chain and packed into archives. Some tests use the shared
 * server home, which is started once per JVM. Others build fresh homes with newHome, sourceLayer
 * and packageLayer, then pass them to resolve. resolve points dravedor.home at the fresh home only
 * for that call, and names flattens the resulting chain, top layer first. Packing runs through
 * withSpacedPaths so the home and temp paths contain spaces, and the output is checked by reading
 * zip entries, including zips nested in zips.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.extension.SolutionExtensionSourcePacker;
import dravedor.erp.framework.core.solution.SolutionSourcePacker;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layer chain, layer packing and solution packing, and the chain rules.
 */
public class LayerTest {

	/**
	 * Starts the shared embedded server on the first call in the JVM and returns at once
	 * afterwards, so the container singletons used below belong to the copied test home.
	 */
	@BeforeClass
	public static void start() {
		ServerTestSupport.start();
	}

	@Test
	public void resolvesChainWithPackageAndSolutionLayers() throws Exception {
		// In the shared home, art is on top and sys is the root, and the name of sys's LyrNote
		// resolves to art's LyrNote, the upper layer's class.
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		assertEquals("art", manager.getCurrentLayer().getLayerName());
		assertEquals("sys", manager.getRootLayer().getLayerName());
		assertEquals(dravedor.erp.layers.art.LyrNote.class,
				ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(dravedor.erp.layers.sys.LyrNote.class.getName()));

		// The fresh home stacks art (source) on pkg (package) on sys (source), and the empty
		// solution and extension directories named sol add two more layers above art.
		File home = newHome();
		sourceLayer(home, "sys", "sys", "");
		packageLayer(home, "pkg", "pkg", "sys");
		sourceLayer(home, "art", "art", "pkg");
		new File(home, "solutions/sol/source").mkdirs();
		new File(home, "extensions/sol/source").mkdirs();
		List<LayerDefination> chain = resolve(home);
		// The chain lists the top layer first: ext and app come from the extension and solution
		// directories, so index 0 is ext and index 3 is pkg.
		assertEquals("[ext, app, art, pkg, sys]", names(chain));
		assertEquals(LayerDeploymentMode.Package, chain.get(3).getDeploymentMode());
		// PkgForm exists only inside pkg's zipped model, so finding it shows the package layer
		// reads entity files from its .got archive.
		assertNotNull(chain.get(3).getEntityFile(EntityType.Form, "PkgForm"));
		assertEquals(LayerDeploymentMode.Source, chain.get(0).getDeploymentMode());
	}

	@Test
	public void packsLayerAloneAndWithLowerLayers() throws Exception {
		LayerSerializer serializer = ObjectContainer.getInstance(LayerSerializer.class);
		File bak = new File(ServerTestSupport.home(), "BakProject");
		// With version 1.0 and no lower layers, the archive name carries the version
		// (layer_art_1.0.lyr) and is written to BakProject under the home.
		withSpacedPaths(() -> serializer.packLayer("art", "1.0", false));
		File lyr = new File(bak, "layer_art_1.0.lyr");
		List<String> entries = entries(lyr);
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("model/layer_art.got", "binary/layer_art.jar",
				"binary/layer_art-source.jar", "binary/layer_art-javadoc.jar")));
		// The inner archives are read as nested zips: the model holds Layer.xml, and the source
		// jar keeps the src/ prefix.
		assertTrue(entries(read(lyr, "model/layer_art.got")).contains("Layer.xml"));
		assertTrue(entries(read(lyr, "binary/layer_art-source.jar")).contains("src/dravedor/erp/layers/art/ArtInfo.java"));
		// The text of ArtInfo's doc comment appears in the generated page, which shows javadoc
		// really ran on the sources through the spaced paths.
		String page = new String(read(read(lyr, "binary/layer_art-javadoc.jar"), "dravedor/erp/layers/art/ArtInfo.html"), StandardCharsets.UTF_8);
		assertTrue(page.contains("Note of the art layer."));

		// With no version and with lower layers, the result is layer_art.lyrs, holding one
		// unversioned .lyr per layer from art down to the root sys.
		withSpacedPaths(() -> serializer.packLayer("art", null, true));
		assertEquals("[layer_art.lyr, layer_sys.lyr]", entries(new File(bak, "layer_art.lyrs")).toString());
	}

	@Test
	public void refusesBadLayerNames() {
		LayerSerializer serializer = ObjectContainer.getInstance(LayerSerializer.class);
		// Ab1 has an uppercase letter and a digit, so it fails the name format, which the message
		// gives as exactly three lowercase letters.
		try {
			serializer.packLayer("Ab1", null, false);
			fail();
		} catch (ERPException e) {
			assertEquals("层名只能由小写字母组成，且只能为3位！", e.getMessage());
		}
		// xyz passes the format check but is not a layer of the current chain, so the chain check
		// fails instead.
		try {
			serializer.packLayer("xyz", null, false);
			fail();
		} catch (ERPException e) {
			assertEquals("层xyz不是合法的层，不存在于当前的层链中！", e.getMessage());
		}
	}

	@Test
	public void packsSolutionAndExtension() throws Exception {
		File home = ServerTestSupport.home();
		// The class file and lib jar hold only a short text, which is enough to be copied and
		// packed.
		write(new File(home, "solutions/sol/source/sol/layers/app/SolInfo.java"), "package sol.layers.app;\n/** Note of the sol solution. */\npublic class SolInfo {}\n");
		write(new File(home, "solutions/sol/classes/sol/layers/app/SolInfo.class"), "x");
		write(new File(home, "solutions/sol/lib/sol-lib.jar"), "x");
		// The build puts the framework's jars in the home's server/lib/framework, for javadoc.
		FileUtils.copyDirectory(new File("../home/server/lib/framework"), new File(home, "server/lib/framework"));
		// ExtInfo extends a framework class, so javadoc for the extension needs the framework jars
		// copied just above.
		write(new File(home, "extensions/sol/source/sol/layers/ext/ExtInfo.java"),
				"package sol.layers.ext;\nimport dravedor.erp.gotmodel.table.DravedorRecord;\n/** Note of the sol extension. */\npublic class ExtInfo extends DravedorRecord {}\n");
		new File(home, "extensions/sol/classes").mkdirs();
		File target = new File(home, "solutionPacks");
		try {
			withSpacedPaths(() -> {
				ObjectContainer.getInstance(SolutionSourcePacker.class).packSolutionSource("sol", target);
				ObjectContainer.getInstance(SolutionExtensionSourcePacker.class).packSolutionExtensionSource("sol", new File(target, "ext"));
			});
		} finally {
			// These directories are removed even if packing fails, because the shared home would
			// otherwise keep them for later tests.
			FileUtils.deleteDirectory(new File(home, "solutions"));
			FileUtils.deleteDirectory(new File(home, "extensions"));
		}
		// The solution yields class, source and javadoc jars plus its libs under lib, and the
		// extension's jars in ext carry an .ext.jar suffix.
		assertTrue(entries(new File(target, "sol.jar")).contains("sol/layers/app/SolInfo.class"));
		assertTrue(entries(new File(target, "sol-source.jar")).contains("sol/layers/app/SolInfo.java"));
		assertTrue(new String(read(new File(target, "sol-javadoc.jar"), "sol/layers/app/SolInfo.html"), StandardCharsets.UTF_8).contains("Note of the sol solution."));
		assertTrue(new File(target, "lib/sol-lib.jar").isFile());
		assertTrue(new File(target, "ext/sol.ext.jar").isFile());
		assertTrue(entries(new File(target, "ext/sol-source.ext.jar")).contains("sol/layers/ext/ExtInfo.java"));
		assertTrue(new String(read(new File(target, "ext/sol-javadoc.ext.jar"), "sol/layers/ext/ExtInfo.html"), StandardCharsets.UTF_8).contains("Note of the sol extension."));
	}

	@Test
	public void refusesTwoRootsAndTwoUpperLayers() throws Exception {
		File home = newHome();
		// sys and art both name an empty lower layer, so both count as roots and resolving fails.
		sourceLayer(home, "sys", "sys", "");
		sourceLayer(home, "art", "art", "");
		assertResolveFails(home, "系统中定义了多个Root层（即最底层）！");

		home = newHome();
		// art and pkg both sit on sys, so sys has two upper layers.
		sourceLayer(home, "sys", "sys", "");
		sourceLayer(home, "art", "art", "sys");
		sourceLayer(home, "pkg", "pkg", "sys");
		assertResolveFails(home, "系统中为sys层定义了多个Upper层（即上层）！");
	}

	@Test
	public void packageLayerBeatsSourceLayerOfSameName() throws Exception {
		File home = newHome();
		sourceLayer(home, "sys", "sys", "");
		sourceLayer(home, "art", "art", "sys");
		// The package layer lives in directory pkg but is named art, on top of the source layer
		// art.
		packageLayer(home, "pkg", "art", "sys");
		List<LayerDefination> chain = resolve(home);
		// Only one art remains, the package one, and its layer directory is layers/pkg.
		assertEquals("[art, sys]", names(chain));
		assertEquals(LayerDeploymentMode.Package, chain.get(0).getDeploymentMode());
		assertEquals(new File(home, "layers/pkg").getAbsolutePath(), chain.get(0).getLayerDir());
	}

	/** Runs packs with the home reached through the link "test home" and the temp directory "tmp dir": paths holding a space. */
	private static void withSpacedPaths(Runnable packs) throws IOException {
		// The link and tmp dir sit beside the shared home, and an old link is deleted first so
		// createSymbolicLink does not fail on reuse.
		File target = ServerTestSupport.home().getParentFile(), tmp = new File(target, "tmp dir");
		Path link = new File(target, "test home").toPath();
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, ServerTestSupport.home().toPath());
		tmp.mkdirs();
		// setProperty returns the previous values, and the finally block restores them so later
		// tests see the real home and temp directory.
		String home = System.setProperty("dravedor.home", link.toString()), tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath());
		try {
			packs.run();
		} finally {
			System.setProperty("dravedor.home", home);
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	private static File newHome() throws IOException {
		// Each call creates a new uniquely named directory beside the shared home, so tests never
		// share layer trees.
		return Files.createTempDirectory(ServerTestSupport.home().getParentFile().toPath(), "layer-home").toFile();
	}

	/** A source layer in directory dir: model/Layer.xml, model/got and binary. */
	private static File sourceLayer(File home, String dir, String name, String lowerLayer) throws IOException {
		File layerDir = new File(home, "layers/" + dir);
		new File(layerDir, "binary").mkdirs();
		new File(layerDir, "model/got/forms").mkdirs();
		// defineLayer records name, not dir, in model with version 1.0.0, and an empty lowerLayer
		// makes the layer a root.
		new LayerDefinerImpl().defineLayer(new File(layerDir, "model").getPath(), name, "1.0.0", lowerLayer, "1.0.0", false);
		return layerDir;
	}

	/** A package layer in directory dir: model/layer_name.got zipped from a source model holding form PkgForm. */
	private static void packageLayer(File home, String dir, String name, String lowerLayer) throws IOException {
		// The source model is built in a throwaway home, so only the zipped .got reaches the
		// target home.
		File source = sourceLayer(newHome(), dir, name, lowerLayer);
		write(new File(source, "model/got/forms/PkgForm.xml"), "<Form id=\"40001\"/>");
		File layerDir = new File(home, "layers/" + dir);
		new File(layerDir, "binary").mkdirs();
		// The empty prefix puts Layer.xml and got/ at the zip's root, and the file is named after
		// the layer, not the directory.
		ZipUtil.zipFiles(new File(layerDir, "model/layer_" + name + ".got"), "", new File(source, "model").listFiles());
	}

	private static List<LayerDefination> resolve(File home) throws IOException {
		String old = System.getProperty("dravedor.home");
		// The resolver gets only the layers directory yet finds solutions and extensions, so
		// dravedor.home must point at the fresh home during the call.
		System.setProperty("dravedor.home", home.getAbsolutePath());
		try {
			return new LayerResolverImpl().resolveLayers(new File(home, "layers").getAbsolutePath());
		} finally {
			System.setProperty("dravedor.home", old);
		}
	}

	private static void assertResolveFails(File home, String message) throws IOException {
		try {
			resolve(home);
			// fail throws an AssertionError, which the ERPException catch does not take, so a
			// resolve that succeeds fails the test.
			fail();
		} catch (ERPException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static String names(List<LayerDefination> chain) {
		List<String> names = new ArrayList<String>();
		for (LayerDefination layer : chain) {
			names.add(layer.getLayerName());
		}
		return names.toString();
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> entries(File zip) throws IOException {
		return entries(Files.readAllBytes(zip.toPath()));
	}

	/** Sorted names of the file entries of a zip. */
	private static List<String> entries(byte[] zip) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					names.add(entry.getName());
				}
			}
		}
		// Sorting the names lets assertions ignore the order in which the zip stores its entries,
		// and directory entries were skipped above.
		Collections.sort(names);
		return names;
	}

	private static byte[] read(File zip, String name) throws IOException {
		return read(Files.readAllBytes(zip.toPath()), name);
	}

	private static byte[] read(byte[] zip, String name) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (entry.getName().equals(name)) {
					// The stream is positioned at the matching entry, so toByteArray reads exactly
					// that entry's bytes.
					return IOUtils.toByteArray(in);
				}
			}
		}
		// A missing entry fails with the sorted list of entries that the archive did hold.
		throw new AssertionError("no " + name + " in " + entries(zip));
	}
}
