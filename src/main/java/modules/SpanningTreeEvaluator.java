package modules;

import core.Main;

import java.io.IOException;
import java.util.List;

import org.uncommons.watchmaker.framework.FitnessEvaluator;

import structures.SpanningTree;

import utils.FitnessAbortException;

/**
 * Scores a tree by running the configured Python script once per candidate. The population
 * argument is not used.
 */
public class SpanningTreeEvaluator implements FitnessEvaluator<SpanningTree> {

  private static final String NETWORKOPTION = "--network";
  private static final String TREEOPTION = "--tree";
  private static final int MAXTRIES = 4;
  private String network;
  private String script;
  private boolean isNatural;
  private String error;
  
  
  public SpanningTreeEvaluator(String networkFileName, String
      evaluationScript, boolean isNatural) {
    network = networkFileName;
    script = evaluationScript;
    this.isNatural = isNatural;
  }
  
  public double getFitness(SpanningTree candidate, List<? extends SpanningTree> population) {
    System.out.println(new StringBuilder().append("Calculating fitness of ").append(
        "tree: ").append(candidate.getId()).toString());
    
    // Passed as an absolute path so the script does not depend on how the tree directory was
    // given.
    return callFitnessProcess(candidate.getFile().getAbsolutePath());
  }

  /**
   * Watchmaker reads true as "higher fitness is better".
   */
  public boolean isNatural() {
    return isNatural;
  }
  
  /**
   * Calls a python script which calculates the fitness value of the tree to be evaluated.
   * @param treeFilename
   * @return the fitness value.
   */
  private double callFitnessProcess(String treeFilename) {
    double fitnessValue = 0;
    // the fitness script requires the network and the file that contains the
    // representation of the spanning tree
    ProcessBuilder pb = new ProcessBuilder(Main.PYTHONCALL,new StringBuilder().append(
        Main.SCRIPTFOLDER).append(script).toString(),NETWORKOPTION,network,
        TREEOPTION,treeFilename); 
    // A non-zero exit is retried up to MAXTRIES runs in total. Only the last failure aborts.
    try {
      int exit = -1;
      int counter = 0;
      do {
    	++counter;
        // start fitness evaluation process
        Process p = pb.start();
          
        // custom wrapper for process output (blocking)
        ProcessWatcher errWatcher = new ProcessWatcher(p.getErrorStream());
        ProcessWatcher stdWatcher = new ProcessWatcher(p.getInputStream());
        errWatcher.start();
        stdWatcher.start();
        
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
          Main.writeErrorToLog(new StringBuilder().append(treeFilename).append(
              ": Unexpected exit value of ").append("fitness evaluation script: ").append(
                  exit).append(procError).append(procStd).toString());
          if (counter >= MAXTRIES) {
		    error = new StringBuilder().append("Evaluation process for \"").append(
		        treeFilename).append("\" could not be ").append("finished after ").append(
		            MAXTRIES).append(" tries.\n").toString();
            Main.writeErrorToLog(error);
		    throw new FitnessAbortException(new StringBuilder().append("Evaluation "
		        + "process for \"").append(treeFilename).append("\" could not be ").append(
		            "finished after ").append(MAXTRIES).append(" tries.\n").toString());
          }
        } else {
          try {
            // All stdout lines are joined without separators, so the script must print exactly one
            // number. parseDouble tolerates surrounding whitespace. Only the output of a run that
            // exited with 0 is parsed; a failing run is retried above.
            fitnessValue = Double.parseDouble(stdWatcher.getOutput());
          }
          catch (NumberFormatException e) {
            error = new StringBuilder().append("Could not read output of fitness ").append(
                "script while evaluating: \"").append(treeFilename).append("\".\n").append(
                    e.getMessage()).toString();
            Main.writeErrorToLog(error);
            throw new FitnessAbortException(error);
          }
        }
      } while (exit != 0);
    }
    catch (IOException | InterruptedException e) {
      error = new StringBuilder().append(
          "Error running fitness evaluation script.\n").append(e.getMessage()).toString();
      Main.writeErrorToLog(error);
      throw new FitnessAbortException(error);
    }
    // This is the value from the last run, the one that exited with zero.
    return fitnessValue;
  }

}
