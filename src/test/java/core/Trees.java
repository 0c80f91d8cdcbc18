package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import structures.SpanningTree;

/**
 * Test helper: writes test files and checks that a tree file holds a spanning tree of a network.
 */
public class Trees {
	/** A network of eight nodes with cycles and no bridge. */
	public static final String NETWORK = "1 2\n2 3\n3 4\n4 1\n1 5\n2 6\n\n3 7\n4 8\n5 6\n6 7\n7 8\n8 5\n";

	public static String write(File folder, String name, String content) throws IOException {
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	public static void assertSpanningTree(String networkFile, File treeFile) {
		Map<String, Set<String>> network = SpanningTree.readGraph(networkFile);
		Map<String, Set<String>> tree = SpanningTree.readGraph(treeFile.getPath());
		assertEquals(treeFile + " spans the nodes", network.keySet(), tree.keySet());
		int degrees = 0;
		for (Map.Entry<String, Set<String>> node : tree.entrySet()) {
			assertTrue(treeFile + " uses network edges", network.get(node.getKey()).containsAll(node.getValue()));
			degrees += node.getValue().size();
		}
		assertEquals(treeFile + " has n-1 edges", 2 * (network.size() - 1), degrees);
		String first = tree.keySet().iterator().next();
		assertEquals(treeFile + " is connected", network.size(), SpanningTree.search(tree, first).size());
	}
}
