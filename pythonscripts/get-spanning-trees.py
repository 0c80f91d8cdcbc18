"""Writes AMOUNT random spanning trees of the network as FOLDER/PREFIX0 ... FOLDER/PREFIX<AMOUNT-1>;
the same seed gives the same trees."""
import argparse
import os
import random

import treeutils

parser = argparse.ArgumentParser(description=__doc__)
parser.add_argument("--network", required=True)
parser.add_argument("--folder", required=True)
parser.add_argument("--fileprefix", required=True)
parser.add_argument("--amount", required=True, type=int)
parser.add_argument("--seed", type=int)
args = parser.parse_args()

edges = treeutils.read_edges(args.network)
rng = random.Random(args.seed)
for index in range(args.amount):
    tree = treeutils.random_spanning_tree(args.network, edges, rng)
    treeutils.write_edges(os.path.join(args.folder, args.fileprefix + str(index)), tree)
