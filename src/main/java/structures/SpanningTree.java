package structures;

import core.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.ICounter;
import utils.TreeManipulationException;

/**
 * A candidate solution: a spanning tree of the network, kept in its tree file. Tree and network
 * files share one format, one undirected edge a line: two node names separated by white space.
 * The graphs are kept as maps from each node to its neighbours.
 */
public class SpanningTree {
	private final int id;
	private final File file;
	private final Map<String, Set<String>> graph;

	/**
	 * Reads the tree file filename.
	 */
	public SpanningTree(String filename, int id) {
		this(filename, id, readGraph(filename));
	}

	private SpanningTree(String filename, int id, Map<String, Set<String>> graph) {
		this.id = id;
		this.file = new File(filename);
		this.graph = graph;
	}

	/**
	 * Writes graph as a new tree file, treeFolder/tree<id>, with the id taken from counter. With
	 * dotFile true it also writes tree<id>.dot, the edges along path highlighted.
	 */
	public static SpanningTree create(Map<String, Set<String>> graph, ICounter counter,
			String treeFolder, boolean dotFile, List<String> path) {
		SpanningTree tree = new SpanningTree(treeFolder + File.separator + Main.TREEFILEPREFIX
				+ counter.getCount(), counter.getCount(), graph);
		counter.increase();
		List<String> lines = new ArrayList<String>();
		for (String[] edge : tree.getEdges())
			lines.add(edge[0] + " " + edge[1]);
		writeLines(tree.file.getPath(), lines);
		if (dotFile)
			tree.exportAsDotFile(tree.file.getPath() + ".dot", path);
		return tree;
	}

	public int getId() {
		return id;
	}

	public File getFile() {
		return file;
	}

	public List<String> getNodes() {
		return new ArrayList<String>(graph.keySet());
	}

	/**
	 * @return each edge once, its smaller node name first.
	 */
	public List<String[]> getEdges() {
		List<String[]> edges = new ArrayList<String[]>();
		for (Map.Entry<String, Set<String>> node : graph.entrySet())
			for (String other : node.getValue())
				if (node.getKey().compareTo(other) < 0)
					edges.add(new String[] {node.getKey(), other});
		return edges;
	}

	/**
	 * @return a copy of the tree that may be changed without changing this one.
	 */
	public Map<String, Set<String>> copyGraph() {
		Map<String, Set<String>> copy = new LinkedHashMap<String, Set<String>>();
		for (Map.Entry<String, Set<String>> node : graph.entrySet())
			copy.put(node.getKey(), new LinkedHashSet<String>(node.getValue()));
		return copy;
	}

	/**
	 * @return the nodes on the path from start to end in this tree.
	 */
	public List<String> getPath(String start, String end) {
		return findPath(graph, start, end);
	}

	/**
	 * Writes the tree as a Graphviz graph, one line an edge; the edges along the node path are
	 * highlighted (null highlights none).
	 */
	public void exportAsDotFile(String filename, List<String> path) {
		List<String> lines = new ArrayList<String>();
		lines.add("graph tree" + id + " {");
		for (String[] edge : getEdges())
			lines.add("  \"" + edge[0] + "\" -- \"" + edge[1] + "\""
					+ (onPath(path, edge[0], edge[1]) ? " [color=red, penwidth=3]" : "") + ";");
		lines.add("}");
		writeLines(filename, lines);
	}

	/**
	 * Reads a tree or network file. Blank lines are skipped; any other line that does not hold
	 * two names is malformed.
	 */
	public static Map<String, Set<String>> readGraph(String filename) {
		Map<String, Set<String>> graph = new LinkedHashMap<String, Set<String>>();
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line;
			int number = 0;
			while ((line = in.readLine()) != null) {
				++number;
				String[] names = line.trim().split("\\s+");
				if (names[0].isEmpty())
					continue;
				if (names.length != 2)
					throw new TreeManipulationException(filename + ", line " + number
							+ ": malformed edge \"" + line + "\"");
				addEdge(graph, names[0], names[1]);
			}
		} catch (IOException e) {
			throw new TreeManipulationException("Could not read \"" + filename + "\": "
					+ e.getMessage());
		}
		return graph;
	}

	public static void writeLines(String filename, List<String> lines) {
		try {
			Files.write(Paths.get(filename), lines);
		} catch (IOException e) {
			throw new TreeManipulationException("Could not write \"" + filename + "\": "
					+ e.getMessage());
		}
	}

	public static void addEdge(Map<String, Set<String>> graph, String a, String b) {
		if (!graph.containsKey(a))
			graph.put(a, new LinkedHashSet<String>());
		if (!graph.containsKey(b))
			graph.put(b, new LinkedHashSet<String>());
		graph.get(a).add(b);
		graph.get(b).add(a);
	}

	public static void removeEdge(Map<String, Set<String>> graph, String a, String b) {
		graph.get(a).remove(b);
		graph.get(b).remove(a);
	}

	/**
	 * @return true when a and b follow each other on the node path.
	 */
	public static boolean onPath(List<String> path, String a, String b) {
		if (path == null)
			return false;
		int i = path.indexOf(a);
		int j = path.indexOf(b);
		return i >= 0 && j >= 0 && Math.abs(i - j) == 1;
	}

	/**
	 * Breadth-first search from start.
	 * @return each node reached, mapped to the node it was reached from (start to null).
	 */
	public static Map<String, String> search(Map<String, Set<String>> graph, String start) {
		Map<String, String> from = new LinkedHashMap<String, String>();
		from.put(start, null);
		Deque<String> queue = new ArrayDeque<String>();
		queue.add(start);
		while (!queue.isEmpty()) {
			String node = queue.poll();
			for (String next : graph.get(node))
				if (!from.containsKey(next)) {
					from.put(next, node);
					queue.add(next);
				}
		}
		return from;
	}

	/**
	 * @return the nodes on the path from start to end in a graph that joins them.
	 */
	public static List<String> findPath(Map<String, Set<String>> graph, String start, String end) {
		Map<String, String> from = search(graph, start);
		LinkedList<String> path = new LinkedList<String>();
		for (String node = end; node != null; node = from.get(node))
			path.addFirst(node);
		return path;
	}
}
