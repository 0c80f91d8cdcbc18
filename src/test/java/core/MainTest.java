/*
 * Runs the program's main entry end to end on small networks in a temporary folder, then checks
 * what it printed and the files it left in the results folder. The run helper sends stdout and
 * stderr into one buffer for the length of a single call and always puts the original streams
 * back, so the tests can run one after another. The first test checks a normal run; the others
 * check that bad arguments, a disconnected network and a failing fitness script each end with the
 * expected message.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the program and returns what it printed on stdout and stderr. */
	private static String run(String... args) {
		// The original streams are kept so that the finally block can restore them even when main
		// throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Both streams go to the same buffer, so a message is found whichever stream it went to;
		// autoflush makes sure everything is in the buffer before toString.
		System.setErr(new PrintStream(printed, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private static List<String> lines(File folder, String name) throws Exception {
		return Files.readAllLines(new File(folder, name).toPath());
	}

	@Test
	public void runWritesLogsAndSpanningTrees() throws Exception {
		String network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		String results = tmp.newFolder("results").getPath();
		String printed = run(network, "-p", "4", "-g", "3", "-m", "0.9", "-s", "2", "-r", results);
		assertTrue(printed, printed.contains("Generation 2: "));
		// This is the folder name the test expects for these options: population 4, three
		// generations, mutation 0.9 written as m90, seed 2.
		File folder = new File(results, "ufitness_p4_g3_e0_m90_s2_stag-1");
		// Three generations are expected to leave exactly four lines in evolution.log.
		assertEquals(4, lines(folder, "evolution.log").size());
		// More than one line means at least one row after the header, so crossover ran at least
		// once.
		assertTrue(lines(folder, "crossover.log").size() > 1);
		assertTrue(lines(folder, "mutation.log").size() > 1);
		// The header is the one RandomEdgeMutation adds in its constructor.
		assertTrue(lines(folder, "mutation.log").get(0).startsWith("Candidate, Mutant"));
		List<String> rows = lines(folder, "results.log");
		assertEquals("ID, FITNESS, FILENAME", rows.get(0));
		// The header plus one row for each of the four members of the population.
		assertEquals(5, rows.size());
		for (String row : rows.subList(1, rows.size()))
			Trees.assertSpanningTree(network, new File(folder, "trees/" + row.split(", ")[2]));
		assertTrue(!new File(folder, "error.log").exists());
	}

	@Test
	public void wrongInvocationsPrintTheProgramsMessage() throws Exception {
		String network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		// Each bad invocation is checked only by how its message begins.
		assertTrue(run("-h").startsWith("Usage: java -jar ga.jar networkfile [Options]"));
		assertTrue(run().startsWith("Wrong number of arguments."));
		assertTrue(run("missing.txt").startsWith("First parameter needs to be an existing network file."));
		assertTrue(run(network, "-s", "-1").startsWith("Seed has to be a positive integer value"));
		// A stagnation count of 20 with 10 generations is rejected, and so is an explicit -1.
		assertTrue(run(network, "-stag", "20", "-g", "10").startsWith("Stagnation count has to be"));
		assertTrue(run(network, "-stag", "-1").startsWith("Stagnation count has to be"));
		assertTrue(run(network, "-m", "1.5").startsWith("Mutation probability needs to be in the range"));
		assertTrue(run(network, "-x").startsWith("x is not a recognized option"));
		assertTrue(run(network, "-f", "ufitness.py").startsWith("Missing required option(s) [n]"));
	}

	@Test
	public void disconnectedNetworkEndsInErrorWithScriptMessage() throws Exception {
		// A triangle a-b-c plus a separate edge x-y cannot have a spanning tree.
		String network = Trees.write(tmp.getRoot(), "network.txt", "a b\nb c\nc a\nx y\n");
		String printed = run(network, "-p", "3", "-r", tmp.getRoot().getPath());
		assertTrue(printed, printed.contains("Error occured. Calculation aborted."));
		// The error log sits in the folder named after the default fitness script and population
		// 3.
		String errors = new String(Files.readAllBytes(new File(tmp.getRoot(),
				"ufitness_p3_g10_e0_m0_s-1_stag-1/error.log").toPath()), "UTF-8");
		assertTrue(errors, errors.contains("is not connected"));
	}

	@Test
	public void failingFitnessScriptIsTriedFourTimes() throws Exception {
		String network = Trees.write(tmp.getRoot(), "network.txt", Trees.NETWORK);
		// The script is written into the program's script folder, where -f looks it up, and it is
		// deleted in the finally block so the folder is not left with it.
		File script = new File(Main.SCRIPTFOLDER, "failing-fitness-test.py");
		Trees.write(script.getParentFile(), script.getName(),
				"import sys\nsys.stderr.write('fitness failed on purpose')\nsys.exit(3)\n");
		String printed;
		try {
			printed = run(network, "-f", script.getName(), "-n", "true", "-p", "1", "-r", tmp.getRoot().getPath());
		} finally {
			script.delete();
		}
		assertTrue(printed, printed.contains("Error occured. Calculation aborted."));
		String errors = new String(Files.readAllBytes(new File(tmp.getRoot(),
				"failing-fitness-test_p1_g10_e0_m0_s-1_stag-1/error.log").toPath()), "UTF-8");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of times the message appears; four means the script ran four times.
		assertEquals(errors, 4, errors.split("Stderr: fitness failed on purpose", -1).length - 1);
	}
}
