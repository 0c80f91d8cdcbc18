/*
 * Runs a genetic algorithm over spanning trees of a network file using the Watchmaker framework.
 * main reads command-line options, checks them, and builds a result folder named after the
 * settings, with a trees subfolder that is emptied along with any earlier logs. It then wires a
 * candidate factory, a crossover-then-mutation pipeline sharing one Counter, a cached fitness
 * evaluator and roulette-wheel selection into a generational engine. An observer logs each
 * generation, and afterwards the final population and the two operators' logs are written. The
 * static log files are set in main, so the three write methods rely on main having assigned them
 * first.
 */
package core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import modules.SpanningTreeAdhocFactory;
import modules.SpanningTreeEvaluator;

import operators.RandomEdgeMutation;
import operators.RandomPathCrossover;

import org.uncommons.maths.random.MersenneTwisterRNG;
import org.uncommons.watchmaker.framework.CachingFitnessEvaluator;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.EvolutionEngine;
import org.uncommons.watchmaker.framework.EvolutionObserver;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.GenerationalEvolutionEngine;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.SelectionStrategy;
import org.uncommons.watchmaker.framework.operators.EvolutionPipeline;
import org.uncommons.watchmaker.framework.selection.RouletteWheelSelection;
import org.uncommons.watchmaker.framework.termination.GenerationCount;
import org.uncommons.watchmaker.framework.termination.Stagnation;

import structures.SpanningTree;

import utils.ICounter;

/**
 * @brief main class
 */

public class Main 
{	
	/**
	 * Passed to the candidate factory and to both operators.
	 */
	private static final boolean DEBUG = false;
	/** Your python calling command, usually python or python2 */
	public static final String PYTHONCALL = "python";
	/** The directory for initial solution and fitness python scripts */
	public static final String SCRIPTFOLDER = "pythonscripts/";
	/** name of initial solution generation python file (in SCRIPTFOLDER) */
	public static final String GENERATIONSCRIPT = "get-spanning-tree.py";
	/** name of adhoc initial solution generation python file (in SCRIPTFOLDER) */
	public static final String ADHOCGENERATIONSCRIPT =  "get-spanning-trees.py";
	/** foldername for tree files */
	public static final String TREEFOLDERNAME = "trees";
	/** prefix used for tree file generation: <prefix><id> */
	public static final String TREEFILEPREFIX = "tree";
	/** name of evolution logfile */
	public static final String LOGFILE = "evolution.log"; 
	/** name of result logfile */
	public static final String RESULTLOG = "results.log";
	/** name of error logfile */
	public static final String ERRORLOG = "error.log";
	/** newline string used by system */ 
	public static final String NEWLINE = System.lineSeparator();
	
	/*
	 * Defaults
	 */
	public static final String DEF_FITNESS = "ufitness.py";
	/**
	 * Used whenever -f is absent, because main reads -n only when -f is also given.
	 */
	public static final Boolean DEF_IS_NATURAL = true;
	
	private static final int DEF_ELITES = 0;
	private static final int DEF_POPSIZE = 10;
	/**
	 * Shown as "no seeding" in the help text, and appears as "s-1" in the default result folder
	 * name.
	 */
	private static final int DEF_SEED = -1;
	private static final int DEF_GENERATIONS = 10;
	private static final float DEF_MUTATIONPROB = 0.0f;
	
	/**
	 * Because main adds a Stagnation condition only when stagcount is above zero, this default
	 * leaves generation count as the only stop rule.
	 */
	private static final int DEF_STAGNATIONCOUNT = -1;
	
	
	/**
	 * These are null until main assigns them after building the result folder; the write methods
	 * open them in append mode.
	 */
	private static File log;
	private static File resultlog;
	private static File errorlog;
	
	
	
	public static void main(String[] args)
	{
		/*
		 * Command line arguments
		 */
		OptionParser parser = new OptionParser("r:h");
		ArgumentAcceptingOptionSpec<Integer> popSizeSpec = parser.accepts("p").withRequiredArg().ofType(Integer.class);
		ArgumentAcceptingOptionSpec<Integer> seedSpec = parser.accepts("s").withRequiredArg().ofType(Integer.class);
		ArgumentAcceptingOptionSpec<Integer> stagCountSpec = parser.accepts("stag").withRequiredArg().ofType(Integer.class);
		
		ArgumentAcceptingOptionSpec<Integer> generationsSpec = parser.accepts("g").withRequiredArg().ofType(Integer.class);
		ArgumentAcceptingOptionSpec<Integer> elitesSpec = parser.accepts("e").withRequiredArg().ofType(Integer.class);
		
		ArgumentAcceptingOptionSpec<String> fitnessSpec = parser.accepts("f").withRequiredArg().ofType(String.class);
		// requiredIf makes parse throw an OptionException when -f is given without -n; that
		// exception is caught just below.
		ArgumentAcceptingOptionSpec<Boolean> naturalSpec = parser.accepts("n").requiredIf("f").withRequiredArg().ofType(Boolean.class);
		
		ArgumentAcceptingOptionSpec<Float> mutationSpec = parser.accepts("m").withRequiredArg().ofType(Float.class);
		
		OptionSet options = null;
		try {
			options = parser.parse(args);
		} catch(OptionException ex){
			System.out.println(ex.getMessage());
			return;
		}
		
		// Help is printed and main returns before any folder or file is touched.
		if(options.has("h")){
			System.out.println("Usage: java -jar ga.jar networkfile [Options]\n\n"
					+"Available options:\n"
					+"	-r resultfolder	folder where result subfolders are created (default: networkfolder)\n"
					+"	-f filename	used fitness script (forces -n option! default: "+Main.DEF_FITNESS+")\n"
					+"	-n boolean	set to true when using a natural fitness, i.e. higher fitness value is better (needed when fitness script is specified)\n"
					+"	-p value	size of population (default: "+ Main.DEF_POPSIZE +")\n"
					+"	-s value	seed for generation of population (default: no seeding is used)\n"
					+"	-g value	number of generations (default: "+Main.DEF_GENERATIONS +")\n"
					+"	-e value	number of elites (default: "+Main.DEF_ELITES+")\n"
					+"	-m float value	probability of mutation (default: "+Main.DEF_MUTATIONPROB+")\n"
					+"	-stag value	stagnation count (default: "+Main.DEF_STAGNATIONCOUNT+")\n"
					);
			return;
		}
		
		String fitnessScript = options.has("f") ? options.valueOf(fitnessSpec) : Main.DEF_FITNESS;
		// A lone -n without -f is ignored, and the default applies.
		Boolean isNatural = options.has("n") && options.has("f") ? options.valueOf(naturalSpec) : Main.DEF_IS_NATURAL;
		
		Integer popsize = options.has("p") ? options.valueOf(popSizeSpec) : DEF_POPSIZE;
		Integer seed = options.has("s") ? options.valueOf(seedSpec) : DEF_SEED;
		Integer generations = options.has("g") ? options.valueOf(generationsSpec) : DEF_GENERATIONS;
		Integer elites = options.has("e") ? options.valueOf(elitesSpec) : DEF_ELITES;
		Float mutationProb = options.has("m") ? options.valueOf(mutationSpec) : DEF_MUTATIONPROB;
		Integer stagcount = options.has("stag") ? options.valueOf(stagCountSpec) : DEF_STAGNATIONCOUNT;
		
		// The network file is read from the raw first argument, so it must come before any option.
		if(args.length < 1){
			System.out.println("Wrong number of arguments.\nTry \"java -jar ga.jar -h\" for help.");
			return;
		}else if(options.has("s") && (seed < 0 || seed > Integer.MAX_VALUE)){
			System.out.println("Seed has to be a positive integer value");
			return;
		}else if(options.has("stag") && (stagcount < 0 || stagcount > generations)){
			System.out.println("Stagnation count has to be a positive integer value smaller than the number of generations");
			return;
		}else if(mutationProb > 1 || mutationProb < 0){
			System.out.println("Mutation probability needs to be in the range 0.0 - 1.0");
			return;
		}
			
		/*
		 * Input processing
		 */
		String networkFile = args[0];
		File f = new File(networkFile);
		if(!f.isFile()){
			System.out.println("First parameter needs to be an existing network file.");
			return;
		}
		// Resolving to an absolute path first gives a bare name such as "net.txt" the working
		// directory as its parent instead of null.
		String networkFolder = f.getAbsoluteFile().getParent();
		if(networkFolder == null){
			System.out.println("Parent folder of network file could not be evaluated.");
			return;
		}
			
		
		/*
		 * Create Result folder
		 */
		String subfolder = (fitnessScript.contains(".") ? fitnessScript.substring(0,fitnessScript.lastIndexOf("."))
				: fitnessScript)
				+"_p"+popsize
				+"_g"+generations
				+"_e"+elites
				+"_m"+ (int)(mutationProb*100)
				+"_s"+ seed
				+"_stag"+ stagcount;
		// The -r option has no declared type, so its value is fetched by name and cast to String.
		String topfolder = options.has("r") ? (String)options.valueOf("r") : networkFolder;
		// With the defaults the result folder is named "ufitness_p10_g10_e0_m0_s-1_stag-1". The
		// mutation probability appears as a whole percentage, so 0.25 gives "m25". A fitness
		// script name without a dot is used whole.
		String resultFolder = topfolder + File.separator + subfolder;
		f = new File(resultFolder);
		// mkdirs also creates missing parent folders, and an existing folder is reused as is.
		if(!f.exists() && !f.mkdirs()){
			System.out.println("Result folder could not be created.");
			return;
		}
		String treeFolder = resultFolder + File.separator + Main.TREEFOLDERNAME;
		// f now points at the tree folder, so the cleanup loop that follows deletes the tree files
		// left by an earlier run with the same settings; a non-empty subfolder would not be
		// removed by File.delete.
		f = new File(treeFolder);
		if(!f.exists() && !f.mkdirs()){
			System.out.println("Tree folder could not be created.");
			return;
		}
		
		/*
		 * Remove files from previous evaluations
		 */
		for(File file : f.listFiles())
			file.delete();
		
		// All three logs are opened later in append mode, so deleting them here makes each run
		// start with empty files.
		log = new File(resultFolder + File.separator + Main.LOGFILE);
		log.delete();
		resultlog = new File(resultFolder + File.separator + Main.RESULTLOG);
		resultlog.delete();
		errorlog = new File(resultFolder + File.separator + Main.ERRORLOG);
		errorlog.delete();
		
		
		/*
		 * Evolution Configuration
		 */
		ICounter counter = new Counter(popsize);
		
		// The seed goes only to this factory; the engine's random generator below is created
		// without it.
		SpanningTreeAdhocFactory candidateAdhocFactory = new SpanningTreeAdhocFactory(networkFile,treeFolder,seed,Main.DEBUG);
		
		// The same counter instance, starting at the population size, is handed to both operators,
		// so any increases they make are shared.
		RandomPathCrossover crossoverOp = new RandomPathCrossover(counter, treeFolder, DEBUG);
		crossoverOp.setLogDir(resultFolder);
		RandomEdgeMutation mutationOp = new RandomEdgeMutation(counter, networkFile, mutationProb, treeFolder, DEBUG);
		mutationOp.setLogDir(resultFolder);
		
		// EvolutionPipeline applies the operators in list order, so each generation's crossover
		// offspring are then passed to mutation.
		List<EvolutionaryOperator<SpanningTree>> operators = new LinkedList<EvolutionaryOperator<SpanningTree>>();
		operators.add(crossoverOp);
		operators.add(mutationOp);
		EvolutionaryOperator<SpanningTree> pipeline = new EvolutionPipeline<SpanningTree>(operators);
		
		SpanningTreeEvaluator fitnessEvaluator = new SpanningTreeEvaluator(networkFile, fitnessScript, isNatural);
		// The cache answers repeat evaluations of the same candidate object, such as surviving
		// elites, without calling the wrapped evaluator again.
		CachingFitnessEvaluator<SpanningTree> cachedEvaluator = new CachingFitnessEvaluator<SpanningTree>(fitnessEvaluator);
		SelectionStrategy<Object> selectionStrategy = new RouletteWheelSelection();
		// Created without a seed, so selection and operator randomness differ between runs even
		// when -s is given.
		Random rng = new MersenneTwisterRNG();
		
		EvolutionEngine<SpanningTree> evalEngine = new GenerationalEvolutionEngine<SpanningTree>(candidateAdhocFactory, pipeline, cachedEvaluator, selectionStrategy, rng);
		
		evalEngine.addEvolutionObserver
		(
			new EvolutionObserver<SpanningTree>()
			{
				// Called once per generation; the console line and the CSV row both name the best
				// candidate by its id.
				public void populationUpdate(PopulationData<? extends SpanningTree> data)
				{
					System.out.printf("Generation %d: %f Id: %s\n",
							data.getGenerationNumber(),
							data.getBestCandidateFitness(),
							data.getBestCandidate().getId());
					// Fields follow the header order written before evolution starts.
					Main.writeToEvolutionLog(data.getElapsedTime()+", "+data.getGenerationNumber()+", "+data.getMeanFitness()
							+", "+data.getFitnessStandardDeviation()
							+", "+data.getBestCandidateFitness()+", "+data.getBestCandidate().getId());
				}
			}
		);
		
		try{
			System.out.println("Starting evolutionary algorithm...\n");
			// Written before evolvePopulation so the first generation's row comes after the
			// header.
			Main.writeToEvolutionLog("Time, Generation, MeanFitness, StandardDeviation, BestFitness, BestCandidate");
			List<EvaluatedCandidate<SpanningTree>> results;
			// When both conditions are given, the engine stops as soon as either is met, whether
			// the generation limit or stagnation of the best fitness.
			if(stagcount > 0){
				results = evalEngine.evolvePopulation(popsize, elites,
							new GenerationCount(generations),
							new Stagnation(stagcount, isNatural)
						);
			}else{
				results = evalEngine.evolvePopulation(popsize, elites,
						new GenerationCount(generations)
					);
			}
			// Only the final population returned by the engine is written to the result log.
			writeResults(results);
			
			// Reached only when evolution finishes; an exception jumps to the catch and skips both
			// operator logs.
			crossoverOp.createLog();
			
			mutationOp.createLog();
			
		}catch(Exception ex){
			// Only the exception message is recorded here and on stderr, without the stack trace.
			Main.writeErrorToLog("Error occured. Calculation aborted."+NEWLINE
					+"CAUSE:"+NEWLINE
					+ex.getMessage()
			);
			System.err.println("Error occured. Calculation aborted."+NEWLINE
					+"CAUSE:"+NEWLINE
					+ex.getMessage()
			);
		}
	}

	/**
	 * Writes a header, then one "id, fitness, file name" line per candidate in the order the
	 * engine returns them, flushing after each line; an IOException is reported on stderr, and the
	 * lines already written stay.
	 */
	public static void writeResults(List<EvaluatedCandidate<SpanningTree>> results){
		try(FileWriter fw = new FileWriter(resultlog, true);
			    BufferedWriter out = new BufferedWriter(fw))
		{
			out.write("ID, FITNESS, FILENAME");
			out.newLine();
			out.flush();
			for(EvaluatedCandidate<SpanningTree> res: results){		
				SpanningTree cand = res.getCandidate();
				out.write(""+cand.getId()+", "+res.getFitness()+", "+cand.getFile().getName());
				out.newLine();
				out.flush();
			}
		}catch(IOException e){
			System.err.println("Could not write to result logfile.");
		}
	}
	
	/**
	 * Synchronized on the Main class, so calls from several threads append their messages one
	 * after another; each message is followed by a blank line.
	 */
	public synchronized static void writeErrorToLog(String msg){
		try(FileWriter fw = new FileWriter(errorlog, true);
		    BufferedWriter out = new BufferedWriter(fw))
		{
		    out.write(msg);
		    out.newLine();
		    out.newLine();
		    out.flush();
		}catch(IOException e){
		    System.err.println("Could not write to error logfile.");
		}
	}
	
	/**
	 * Opens, appends one line and closes the file on every call, so rows reach the disk as each
	 * generation ends.
	 */
	public static void writeToEvolutionLog(String msg){
		try(FileWriter fw = new FileWriter(Main.log, true);
		    BufferedWriter out = new BufferedWriter(fw))
		{
		    out.write(msg);
		    out.newLine();
		    out.flush();
		}catch(IOException e){
		    System.err.println("Could not write to logfile.");
		}
	}
}
