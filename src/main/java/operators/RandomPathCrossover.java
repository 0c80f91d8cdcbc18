package operators;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.uncommons.watchmaker.framework.operators.AbstractCrossover;

import structures.SpanningTree;

import utils.ICounter;

/**
 * Mates two parents: two random nodes are picked, and the path between them in one parent is
 * inserted into a copy of the other. Child1 is Parent2 with Path1, the path in Parent1; Child2 is
 * Parent1 with Path2. Each child is written at once as a new tree file.
 */
public class RandomPathCrossover extends AbstractCrossover<SpanningTree> {
	private static final String LOGNAME = "crossover.log";
	private final ICounter counter;
	private final String treeFolder;
	private final boolean debug;
	private final List<String> log = new ArrayList<String>();
	private String logDir;

	/**
	 * @param counter gives the ids of the children
	 * @param treeFolder where the children's tree files are written
	 * @param debug also writes a dot file for each child, the inserted path highlighted
	 */
	public RandomPathCrossover(ICounter counter, String treeFolder, boolean debug) {
		super(1);
		this.counter = counter;
		this.treeFolder = treeFolder;
		this.debug = debug;
		log.add("Parent1, Parent2, Path1, Path2, Child1, Child2");
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	/**
	 * Writes crossover.log into the log folder: one row per mating, the paths as node names
	 * joined by "-".
	 */
	public void createLog() {
		SpanningTree.writeLines(logDir + File.separator + LOGNAME, log);
	}

	@Override
	protected List<SpanningTree> mate(SpanningTree parent1, SpanningTree parent2,
			int numberOfCrossoverPoints, Random rng) {
		List<String> nodes = parent1.getNodes();
		int first = rng.nextInt(nodes.size());
		// a second node other than the first
		int second = (first + 1 + rng.nextInt(nodes.size() - 1)) % nodes.size();
		List<String> path1 = parent1.getPath(nodes.get(first), nodes.get(second));
		List<String> path2 = parent2.getPath(nodes.get(first), nodes.get(second));
		SpanningTree child1 = insertPath(parent2, path1, rng);
		SpanningTree child2 = insertPath(parent1, path2, rng);
		log.add(parent1.getId() + ", " + parent2.getId() + ", " + String.join("-", path1) + ", "
				+ String.join("-", path2) + ", " + child1.getId() + ", " + child2.getId());
		return Arrays.asList(child1, child2);
	}

	/**
	 * Adds each path edge that a copy of parent lacks, and removes an edge of the cycle it closes
	 * that is not on the path, picked at random.
	 */
	private SpanningTree insertPath(SpanningTree parent, List<String> path, Random rng) {
		Map<String, Set<String>> graph = parent.copyGraph();
		for (int i = 1; i < path.size(); i++) {
			String a = path.get(i - 1);
			String b = path.get(i);
			if (graph.get(a).contains(b))
				continue;
			List<String> cycle = SpanningTree.findPath(graph, a, b);
			List<Integer> removable = new ArrayList<Integer>();
			for (int j = 1; j < cycle.size(); j++)
				if (!SpanningTree.onPath(path, cycle.get(j - 1), cycle.get(j)))
					removable.add(j);
			int j = removable.get(rng.nextInt(removable.size()));
			SpanningTree.removeEdge(graph, cycle.get(j - 1), cycle.get(j));
			SpanningTree.addEdge(graph, a, b);
		}
		return SpanningTree.create(graph, counter, treeFolder, debug, path);
	}
}
