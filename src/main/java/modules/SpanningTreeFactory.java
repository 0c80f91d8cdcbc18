package modules;

import core.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.uncommons.watchmaker.framework.CandidateFactory;

import structures.SpanningTree;

import utils.GenerationAbortException;
import utils.TreeManipulationException;

/**
 * Candidate factory that runs the Python script once per tree, writing treeDir + "tree" + index,
 * and then parses that file.
 */
public class SpanningTreeFactory implements CandidateFactory<SpanningTree>{

  private static final String NETWORKOPTION = "--network";
  private static final String FILEOPTION = "--filename";
  private static final int MAXTRIES = 4;
  private final String network;
  private final String treeDir;
  private final boolean createDot;
  private int treeCount;
  
	/**
     * Constructor for the factory class. Requires a filename/path of the network which
     * the individual spanning trees correspondt to.
     * @param networkFilename
     * @param treeDirectory
     * @param createDotFiles
     */
  public SpanningTreeFactory(String networkFilename, String
      treeDirectory, boolean createDotFiles) {
    this.network = networkFilename;
    // A separator is always appended, so "trees" gives "trees/tree0".
    this.treeDir = treeDirectory + File.separator;
    this.createDot = createDotFiles;
    treeCount = 0;
  }

  /**
   * Generates a list of a given size of randomly generated candidate solutions.
   * @param populationSize The number of individual solutions to generate
   * @param rng Not used
   * @return the list of createdcandidate solutions. Null if an error occured.
   */
  public List<SpanningTree> generateInitialPopulation(int populationSize,
      Random rng) {
    return generateInitialPopulation(populationSize, null, rng);
  }

  /**
   * Generates a list of a given size of randomly generated candidate solutions.
   * @param populationSize The number of individual solutions to generate
   * @param rng Not used
   * @param seedCandidates
   * @return the list of createdcandidate solutions. Null if an error occured.
   */
  public List<SpanningTree> generateInitialPopulation(int populationSize,
      Collection<SpanningTree> seedCandidates, Random rng) {
    List<SpanningTree> population = new ArrayList<SpanningTree>(populationSize);
    System.out.println("Generating initial population...");
    // Reset so the files written in this call are numbered from tree0. seedCandidates and rng are
    // not used.
    treeCount = 0;
    while (treeCount < populationSize) {
      SpanningTree newTree = generateRandomCandidate(rng);
      if (newTree == null)
        return null;
      population.add(newTree);
      // "\r" rewrites the same console line. The index shown is zero-based because it is printed
      // before incrementing.
      System.out.print(new StringBuilder().append("\r").append("Tree: ").append(
          treeCount).toString());
      ++treeCount;
    }
    System.out.println("\n...done");
    return population;
  }
  
  /**
   * Generates a new individual solution.
   * @param rng Not used.
   * @return the created solution.
   */
  public SpanningTree generateRandomCandidate(Random rng) {
    // treeCount names both the file the script writes and the file parsed below. Called on its
    // own, this reuses the file name of the current index.
    SpanningTree tree = null;
    // create tree file
    callGenerationProcess(new StringBuilder().append(treeDir).append(Main.TREEFILEPREFIX).append(treeCount).toString());
    // create tree structure
    try {
      tree = new SpanningTree(new StringBuilder().append(treeDir).append(
          Main.TREEFILEPREFIX).append(treeCount).toString(), treeCount);
      if (createDot)
        tree.exportAsDotFile(new StringBuilder().append(treeDir).append(
            Main.TREEFILEPREFIX).append(treeCount).append(".dot").toString(), null);
    }
    catch (TreeManipulationException e) {
      // A parse failure aborts the whole generation rather than returning null. Unlike the ad hoc
      // factory, nothing is logged here.
      throw new GenerationAbortException(new StringBuilder().append(
          "Could not parse tree file.\n").append(e.getMessage()).toString());
    }
    return tree;
  }
  
  /**
   * Calls a python script which generates a spanning tree for a given network
   * and saves it to the given file.
   * @param filename the file to generate
   */
  private void callGenerationProcess (String filename) {
	  // the python script requires the network and the file where the tree should be saved.
	  ProcessBuilder pb = new ProcessBuilder(Main.PYTHONCALL, Main.SCRIPTFOLDER + Main.GENERATIONSCRIPT,
	              NETWORKOPTION,network,FILEOPTION,filename);
    
	  // Each tree is retried up to MAXTRIES runs. Non-zero exits are logged with the captured
	  // output, and the last one aborts.
	  try {
      int exit = -1;
      int counter = 0;
      do {
    	++counter;
    	// start process of generating tree
        Process p = pb.start();
        
        // custom wrapper for process output (blocking): both streams are drained by watcher
        // threads, so a script that fills one pipe cannot block while the other is read.
        ProcessWatcher errWatcher = new ProcessWatcher(p.getErrorStream());
        ProcessWatcher stdWatcher = new ProcessWatcher(p.getInputStream());
        errWatcher.start();
        stdWatcher.start();
        errWatcher.join();
        stdWatcher.join();
        String procError = new StringBuilder().append(System.lineSeparator()).append(
            System.lineSeparator()).append("Stderr: ").append(errWatcher.getOutput()
            ).toString();
        String procStd = new StringBuilder().append(System.lineSeparator()).append(
            System.lineSeparator()).append("Stdout: ").append(stdWatcher.getOutput()
            ).toString();
      
        // The exit code is read only after both streams have reached end of input.
        exit = p.waitFor();
        if (exit != 0) {
          Main.writeErrorToLog(new StringBuilder().append(filename).append(
              ": Unexpected exit value of tree ").append("generation script: ").append(
              exit).append(procError).append(procStd).toString());
          if (counter >= MAXTRIES) {
            throw new GenerationAbortException(new StringBuilder()
            .append("Generation process for \"").append(filename).append("\" could not be finished "
            ).append("after ").append(MAXTRIES).append(" tries.\n").toString());
          }
        }
      } while (exit != 0);	  
    }
    catch (IOException | InterruptedException e) {
      // An I/O failure or interrupt aborts immediately, without retry.
      throw new GenerationAbortException(new StringBuilder().append(
          "Error running tree generation script.\n").append(e.getMessage()).toString());
    }
  }
}
