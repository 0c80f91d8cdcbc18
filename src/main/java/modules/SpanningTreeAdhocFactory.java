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
 * Candidate factory that runs the generation script once for the whole population, then loads the
 * files it wrote as tree0, tree1, ... from treeDir.
 */
public class SpanningTreeAdhocFactory implements CandidateFactory<SpanningTree>{

  private static final String NETWORKOPTION = "--network";
  private static final String FOLDEROPTION = "--folder";
  private static final String FILEPREFIXOPTION = "--fileprefix";
  private static final String AMOUNTOPTION = "--amount";
  private static final String SEEDOPTION = "--seed";
  private static final int MAXTRIES = 4;
  private final String network;
  private final String treeDir;
  private final boolean createDot;
  private final int seed;
  private String error;
  private int treeCount;
  
  /**
   * Constructor for the factory class. Requires a filename/path of the network which
   * the individual spanning trees correspondt to.
   * @param networkFilename
   * @param treeDirectory
   * @param seed
   * @param createDotFiles
   */
  public SpanningTreeAdhocFactory(String networkFilename, String
      treeDirectory, int seed, boolean createDotFiles) {
	this.network = networkFilename;
	// A separator is always appended, so "trees" gives "trees/tree0" on Unix-like systems.
	this.treeDir = treeDirectory + File.separator;
    this.createDot = createDotFiles;
    treeCount = 0;
    this.seed = seed;
  }

  /**
   * Generates a list of a given size of randomly generated candidate solutions.
   * @param populationSize The number of individual solutions to generate
   * @param rng Not used
   * @return the list of createdcandidate solutions.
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
   * @return The list of createdcandidate solutions. Null if an error occured.
   */
  public List<SpanningTree> generateInitialPopulation(int populationSize,
      Collection<SpanningTree> seedCandidates, Random rng) {
    List<SpanningTree> population = new ArrayList<SpanningTree>(populationSize);
    // Generate all trees at once with the scripts
    System.out.println("Generating initial population...");
    // All tree files must exist before the loop below, since each iteration only reads one.
    // seedCandidates and rng are not used.
    callGenerationProcess(populationSize, seed);
    // Reset so file names start at tree0 and match the indices the script wrote with prefix
    // "tree".
    treeCount = 0;
    while (treeCount < populationSize) {
      SpanningTree newTree = generateRandomCandidate(rng);
      if (newTree == null)
        return null;
      population.add(newTree);
      ++treeCount;
    }
    System.out.println("...done");
    return population;
  }
  
  /**
   * Generates a new individual solution.
   * @param rng Not used.
   * @return the created solution.
   */
  public SpanningTree generateRandomCandidate(Random rng) {
    // Reads the file for the current treeCount and does not run the script, so outside
    // generateInitialPopulation that file must already exist. A parse failure aborts the whole
    // generation instead of returning null.
    SpanningTree tree = null;
    // create tree structure
    try {
      tree = new SpanningTree(new StringBuilder().append(treeDir).append(
          Main.TREEFILEPREFIX).append(treeCount).toString(), treeCount);
      if (createDot)
        tree.exportAsDotFile(new StringBuilder().append(treeDir).append(
            Main.TREEFILEPREFIX).append(treeCount).append(".dot").toString(), null);
    }
    catch (TreeManipulationException e) {
	  error = new StringBuilder().append("Could not parse tree file.\n").append(
	      e.getMessage()).toString();
      Main.writeErrorToLog(error);
      throw new GenerationAbortException(error);
    }
    return tree;
  }
  
  /**
   * Calls a python script which generates a set of spanning trees for a given network.
   * @param populationSize the number of trees to generate.
   * @param seed
   */
  private void callGenerationProcess (int populationSize, int seed) {
	// the python script which generates all spanning trees requires the number and folder 
	// where the trees should be saved.
    ProcessBuilder pb;
    // A negative seed leaves out --seed entirely. Zero or above is passed on to the script.
    if (seed < 0) {
      pb = new ProcessBuilder(Main.PYTHONCALL, Main.SCRIPTFOLDER + Main.ADHOCGENERATIONSCRIPT,
              NETWORKOPTION,network,FOLDEROPTION,treeDir,FILEPREFIXOPTION,Main.TREEFILEPREFIX,
              AMOUNTOPTION,String.valueOf(populationSize));
    }
    else {
      pb = new ProcessBuilder(Main.PYTHONCALL, Main.SCRIPTFOLDER + Main.ADHOCGENERATIONSCRIPT,
              NETWORKOPTION,network,FOLDEROPTION,treeDir,FILEPREFIXOPTION,Main.TREEFILEPREFIX,
              AMOUNTOPTION,String.valueOf(populationSize),SEEDOPTION,String.valueOf(seed));
    }
    
    try {
      int exit = -1;
      int counter = 0;
      // Up to MAXTRIES runs. Every non-zero exit is logged with both streams, and the last failure
      // aborts.
      do {
        ++counter;
        // start process of generating trees
        Process p = pb.start();
        
        // custom wrapper for process output (blocking)
        ProcessWatcher errWatcher = new ProcessWatcher(p.getErrorStream());
        ProcessWatcher stdWatcher = new ProcessWatcher(p.getInputStream());
        errWatcher.start();
        stdWatcher.start();
        
        // Waiting and joining before getOutput makes sure both watchers have finished, so the
        // logged output is complete.
        exit = p.waitFor();
        errWatcher.join();
        stdWatcher.join();
        String procError = new StringBuilder().append(System.lineSeparator()).append(
            System.lineSeparator()).append("Stderr: ").append(errWatcher.getOutput()
            ).toString();
        String procStd = new StringBuilder().append(System.lineSeparator()).append(
            System.lineSeparator()).append("Stdout: ").append(stdWatcher.getOutput()
            ).toString();
        if (exit != 0) {
          Main.writeErrorToLog(new StringBuilder().append("Unexpected ").append(
              "exit value of tree generation script: ").append(exit).append(procError
              ).append(procStd).toString());
          if (counter >= MAXTRIES) {
            error = "Generation process  could not be finished after " + MAXTRIES + " tries.\n";
		    Main.writeErrorToLog(error);
            throw new GenerationAbortException(error);
          }
        }
      } while (exit != 0);
      }
      catch (IOException | InterruptedException e) {
        // An interrupt while waiting also aborts generation, with no retry.
        error = new StringBuilder().append("Error running tree generation script.\n"
        	).append(e.getMessage()).toString();
        Main.writeErrorToLog(error);
        throw new GenerationAbortException(
            new StringBuilder().append("Error running tree generation script.\n").append(
                e.getMessage()).toString());
      }
  }
}
