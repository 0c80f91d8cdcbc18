"""Prints the fitness of a spanning tree of the network: its count of leaves (nodes of degree 1).
Higher is better."""
import argparse

import treeutils

parser = argparse.ArgumentParser(description=__doc__)
parser.add_argument("--network", required=True)
parser.add_argument("--tree", required=True)
args = parser.parse_args()

network = treeutils.read_edges(args.network)
tree = treeutils.read_edges(args.tree)
treeutils.spanning_tree(args.network, network)
links = {frozenset(edge) for edge in network}
if not all(frozenset(edge) in links for edge in tree):
    treeutils.fail("%s holds an edge that is not in %s" % (args.tree, args.network))
nodes = treeutils.nodes_of(network)
if treeutils.nodes_of(tree) != nodes or len(tree) != len(nodes) - 1 \
        or len(treeutils.spanning_forest(tree)) != len(tree):
    treeutils.fail("%s is not a spanning tree of %s" % (args.tree, args.network))

degree = {}
for a, b in tree:
    degree[a] = degree.get(a, 0) + 1
    degree[b] = degree.get(b, 0) + 1
print(sum(1 for count in degree.values() if count == 1))
