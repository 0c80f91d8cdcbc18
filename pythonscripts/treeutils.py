"""What the scripts share: the edge-list format of network and tree files, the random spanning
tree, and the exit with a message on stderr."""
import sys


def fail(message):
    sys.stderr.write(message + "\n")
    sys.exit(1)


def read_edges(filename):
    """Returns the file's edges as (a, b) pairs: one edge a line, two names separated by white
    space; blank lines are skipped, any other line is malformed."""
    try:
        with open(filename) as f:
            lines = f.read().splitlines()
    except OSError as e:
        fail("Could not read %s: %s" % (filename, e.strerror))
    edges = []
    for number, line in enumerate(lines, 1):
        names = line.split()
        if not names:
            continue
        if len(names) != 2:
            fail("%s, line %d: malformed edge \"%s\"" % (filename, number, line))
        edges.append(tuple(names))
    return edges


def nodes_of(edges):
    return {name for edge in edges for name in edge}


def find(parent, node):
    while parent[node] != node:
        parent[node] = parent[parent[node]]
        node = parent[node]
    return node


def spanning_forest(edges):
    """Kruskal over edges in the given order: returns the edges that close no cycle."""
    parent = {node: node for node in nodes_of(edges)}
    forest = []
    for a, b in edges:
        root_a, root_b = find(parent, a), find(parent, b)
        if root_a != root_b:
            parent[root_a] = root_b
            forest.append((a, b))
    return forest


def spanning_tree(network, edges):
    """Returns a spanning tree of the network's edges, or fails when the network is not
    connected."""
    tree = spanning_forest(edges)
    if len(tree) != len(nodes_of(edges)) - 1:
        fail("%s is not connected: it has no spanning tree" % network)
    return tree


def random_spanning_tree(network, edges, rng):
    shuffled = list(edges)
    rng.shuffle(shuffled)
    return spanning_tree(network, shuffled)


def write_edges(filename, edges):
    try:
        with open(filename, "w") as f:
            f.writelines("%s %s\n" % edge for edge in edges)
    except OSError as e:
        fail("Could not write %s: %s" % (filename, e.strerror))
