/*
 * Checks both evolutionary operators on two fixed spanning trees of Trees.NETWORK, which @Before
 * writes again into each test's temporary folder. The trees have ids 0 and 1, so the operators'
 * counters are set to start new ids at 2. Crossover children are checked for holding each parent's
 * path; mutants are checked for differing from their candidate by exactly one edge.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import operators.RandomEdgeMutation;
import operators.RandomPathCrossover;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.SpanningTree;

public class OperatorsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String network;
	private SpanningTree ring;
	private SpanningTree comb;

	@Before
	public void writeTrees() throws Exception {
		network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		// The ring tree is the single path 1-2-3-4-8-5-6-7; the comb tree is the path 1-2-3-4 with
		// 5, 6, 7 and 8 each hanging from one of its nodes.
		ring = new SpanningTree(Trees.write(tmp.getRoot(), "tree0", "1 2\n2 3\n3 4\n4 8\n8 5\n5 6\n6 7\n"), 0);
		comb = new SpanningTree(Trees.write(tmp.getRoot(), "tree1", "1 5\n2 6\n3 7\n4 8\n1 2\n2 3\n3 4\n"), 1);
	}

	/**
	 * getEdges puts the smaller name first, so these strings from different trees compare equal
	 * for the same edge.
	 */
	private static Set<String> edges(SpanningTree tree) {
		Set<String> edges = new HashSet<String>();
		for (String[] edge : tree.getEdges())
			edges.add(edge[0] + "-" + edge[1]);
		return edges;
	}

	@Test
	public void crossoverChildrenAreSpanningTreesHoldingTheOtherParentsPath() throws Exception {
		RandomPathCrossover crossover = new RandomPathCrossover(new Counter(2), tmp.getRoot().getPath(), true);
		crossover.setLogDir(tmp.getRoot().getPath());
		Random rng = new Random(5);
		for (int i = 0; i < 10; i++)
			assertEquals(2, crossover.apply(Arrays.asList(ring, comb), rng).size());
		crossover.createLog();
		List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "crossover.log").toPath());
		assertEquals(11, rows.size());
		for (String row : rows.subList(1, rows.size())) {
			String[] cells = row.split(", ");
			for (int child = 0; child < 2; child++) {
				File file = new File(tmp.getRoot(), "tree" + cells[4 + child]);
				Trees.assertSpanningTree(network, file);
				// Path1 (cell 2) was taken from Parent1 (cell 0) and goes into Child1, so other is
				// the parent the path came from.
				List<String> path = Arrays.asList(cells[2 + child].split("-"));
				SpanningTree other = cells[child].equals("0") ? ring : comb;
				String dot = new String(Files.readAllBytes(new File(file.getPath() + ".dot").toPath()), "UTF-8");
				// Exactly one red edge per path edge: the path 1-2-3, for example, must give two
				// red edges and no others.
				assertEquals(dot, path.size() - 1, dot.split("color=red", -1).length - 1);
				for (int k = 1; k < path.size(); k++) {
					// Adjacent path nodes form a two-node path, that is a direct edge, both in the
					// source parent and in the child.
					assertEquals(2, other.getPath(path.get(k - 1), path.get(k)).size());
					assertEquals(row, 2, new SpanningTree(file.getPath(), 0).getPath(path.get(k - 1), path.get(k)).size());
				}
			}
		}
	}

	@Test
	public void mutationSwapsOneEdgeOrPassesCandidatesOn() throws Exception {
		String trees = tmp.newFolder("trees").getPath();
		List<SpanningTree> candidates = Arrays.asList(ring, comb);
		// With probability 1.0, nextDouble() below 1.0 always holds, so every candidate mutates;
		// the network has no bridge, so a reconnecting edge always exists.
		RandomEdgeMutation always = new RandomEdgeMutation(new Counter(2), network, 1.0f, trees, false);
		List<SpanningTree> mutants = always.apply(candidates, new Random(1));
		for (int i = 0; i < 2; i++) {
			assertEquals(2 + i, mutants.get(i).getId());
			Trees.assertSpanningTree(network, mutants.get(i).getFile());
			Set<String> kept = edges(mutants.get(i));
			kept.retainAll(edges(candidates.get(i)));
			// One edge is removed and one is added, so all but one of the candidate's edges are
			// kept.
			assertEquals(candidates.get(i).getEdges().size() - 1, kept.size());
		}
		// With probability 0.0 the test never holds, so the same objects come back.
		RandomEdgeMutation never = new RandomEdgeMutation(new Counter(4), network, 0.0f, trees, false);
		never.setLogDir(tmp.getRoot().getPath());
		List<SpanningTree> passed = never.apply(candidates, new Random(1));
		assertSame(ring, passed.get(0));
		assertSame(comb, passed.get(1));
		never.createLog();
		// Only the header line, since nothing was mutated.
		assertEquals(1, Files.readAllLines(new File(tmp.getRoot(), "mutation.log").toPath()).size());
	}
}
