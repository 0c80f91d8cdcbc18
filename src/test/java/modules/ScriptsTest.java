/*
 * Checks the factories that build the initial population and the fitness evaluator, all of which
 * work through the program's Python scripts. Each test writes Trees.NETWORK or a small network of
 * its own into a temporary folder and checks the tree files written there. One test swaps in its
 * own generation script to see that generation still finishes while the script floods stdout.
 */
package modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.Main;
import core.Trees;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.SpanningTree;

public class ScriptsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void seededAdhocPopulationRepeatsItself() throws Exception {
		String network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		// Two factories built with the same arguments write into different folders, so their tree
		// files can be compared byte for byte.
		List<SpanningTree> trees = new SpanningTreeAdhocFactory(network, first.getPath(), 3, false)
				.generateInitialPopulation(4, null);
		new SpanningTreeAdhocFactory(network, second.getPath(), 3, false).generateInitialPopulation(4, null);
		assertEquals(4, trees.size());
		for (int i = 0; i < 4; i++) {
			// The ids start at 0 and follow the order of the list.
			assertEquals(i, trees.get(i).getId());
			Trees.assertSpanningTree(network, new File(first, "tree" + i));
			assertArrayEquals(Files.readAllBytes(new File(first, "tree" + i).toPath()),
					Files.readAllBytes(new File(second, "tree" + i).toPath()));
		}
	}

	@Test
	public void factoryWritesOneTreeAPerRunAndDotFiles() throws Exception {
		String network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		List<SpanningTree> trees = new SpanningTreeFactory(network, tmp.getRoot().getPath(), true)
				.generateInitialPopulation(3, null);
		assertEquals(3, trees.size());
		for (SpanningTree tree : trees)
			Trees.assertSpanningTree(network, tree.getFile());
		// With the last constructor argument true, a dot file is written beside tree0.
		String dot = new String(Files.readAllBytes(new File(tmp.getRoot(), "tree0.dot").toPath()), "UTF-8");
		assertTrue(dot, dot.startsWith("graph") && dot.contains("\" -- \""));
	}

	@Test
	public void factoryReadsAScriptThatFillsStdout() throws Exception {
		String network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		File script = new File(Main.SCRIPTFOLDER, Main.GENERATIONSCRIPT);
		File real = new File(Main.SCRIPTFOLDER, "real-generation-test.py");
		// The real script is moved aside; a wrapper writes 200000 characters to stdout before it
		// runs the real script, so generation only finishes if that output keeps being read.
		Files.move(script.toPath(), real.toPath());
		Thread generation = new Thread(() -> new SpanningTreeFactory(network, tmp.getRoot().getPath(), false)
				.generateInitialPopulation(1, null));
		try {
			Trees.write(script.getParentFile(), script.getName(), "import runpy, sys\nsys.stdout.write('x' * 200000)\n"
					+ "runpy.run_path('" + real.getPath() + "', run_name='__main__')\n");
			// Daemon, and joined for at most 30 seconds, so a hang fails the assertion instead of
			// blocking the test run.
			generation.setDaemon(true);
			generation.start();
			generation.join(30000);
		} finally {
			// REPLACE_EXISTING lets the real script overwrite the wrapper.
			Files.move(real.toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertFalse("generation hangs while the script fills stdout", generation.isAlive());
		Trees.assertSpanningTree(network, new File(tmp.getRoot(), "tree0"));
	}

	@Test
	public void ufitnessCountsLeaves() throws Exception {
		// In this network c is joined to a, b, d and e, so the star tree has four leaves, and the
		// fitness is expected to be exactly 4.0.
		String network = Trees.write(tmp.getRoot(), "network.txt", "c a\nc b\nc d\nc e\na b\nd e\n");
		String star = Trees.write(tmp.getRoot(), "tree0", "c a\nc b\nc d\nc e\n");
		SpanningTreeEvaluator evaluator = new SpanningTreeEvaluator(network, "ufitness.py", true);
		assertEquals(4.0, evaluator.getFitness(new SpanningTree(star, 0), null), 0.0);
	}
}
