"""Writes one random spanning tree of the network to FILENAME."""
import argparse
import random

import treeutils

parser = argparse.ArgumentParser(description=__doc__)
parser.add_argument("--network", required=True)
parser.add_argument("--filename", required=True)
args = parser.parse_args()

edges = treeutils.read_edges(args.network)
treeutils.write_edges(args.filename, treeutils.random_spanning_tree(args.network, edges, random.Random()))
