package operators;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;

import structures.SpanningTree;

import utils.ICounter;

/**
 * With probability mutationProb per candidate, removes a random tree edge and adds a random other
 * network edge that joins the two parts again. Each mutant is written at once as a new tree file;
 * a candidate left alone passes on as it is.
 */
public class RandomEdgeMutation implements EvolutionaryOperator<SpanningTree> {
	private static final String LOGNAME = "mutation.log";
	private final ICounter counter;
	private final String networkFile;
	private final float mutationProb;
	private final String treeFolder;
	private final boolean debug;
	private final List<String> log = new ArrayList<String>();
	private Map<String, Set<String>> network;
	private String logDir;

	/**
	 * @param counter gives the ids of the mutants
	 * @param networkFile read at the first mutation
	 * @param mutationProb probability of mutation per candidate
	 * @param treeFolder where the mutants' tree files are written
	 * @param debug also writes a dot file for each mutant, the added edge highlighted
	 */
	public RandomEdgeMutation(ICounter counter, String networkFile, float mutationProb,
			String treeFolder, boolean debug) {
		this.counter = counter;
		this.networkFile = networkFile;
		this.mutationProb = mutationProb;
		this.treeFolder = treeFolder;
		this.debug = debug;
		log.add("Candidate, Mutant, RemovedEdge, AddedEdge");
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	/**
	 * Writes mutation.log into the log folder: one row per mutation, the edges as node names
	 * joined by "-".
	 */
	public void createLog() {
		SpanningTree.writeLines(logDir + File.separator + LOGNAME, log);
	}

	public List<SpanningTree> apply(List<SpanningTree> selectedCandidates, Random rng) {
		List<SpanningTree> result = new ArrayList<SpanningTree>(selectedCandidates.size());
		for (SpanningTree candidate : selectedCandidates)
			result.add(rng.nextDouble() < mutationProb ? mutate(candidate, rng) : candidate);
		return result;
	}

	/**
	 * Tries the tree edges in random order until one can be swapped; a tree whose edges are all
	 * bridges of the network passes on as it is.
	 */
	private SpanningTree mutate(SpanningTree candidate, Random rng) {
		if (network == null)
			network = SpanningTree.readGraph(networkFile);
		List<String[]> edges = candidate.getEdges();
		Collections.shuffle(edges, rng);
		for (String[] removed : edges) {
			Map<String, Set<String>> graph = candidate.copyGraph();
			SpanningTree.removeEdge(graph, removed[0], removed[1]);
			Set<String> part = SpanningTree.search(graph, removed[0]).keySet();
			List<String[]> joining = new ArrayList<String[]>();
			for (String node : part)
				for (String other : network.get(node))
					if (!part.contains(other) && !(node.equals(removed[0]) && other.equals(removed[1])))
						joining.add(new String[] {node, other});
			if (joining.isEmpty())
				continue;
			String[] added = joining.get(rng.nextInt(joining.size()));
			SpanningTree.addEdge(graph, added[0], added[1]);
			SpanningTree mutant = SpanningTree.create(graph, counter, treeFolder, debug,
					Arrays.asList(added));
			log.add(candidate.getId() + ", " + mutant.getId() + ", " + removed[0] + "-" + removed[1]
					+ ", " + added[0] + "-" + added[1]);
			return mutant;
		}
		return candidate;
	}
}
