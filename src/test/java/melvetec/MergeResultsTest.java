/*
 * Drives MergeResults end to end and checks what it prints, its exit status and the files it
 * writes. The helpers chain: parse writes an input built by conll into the temporary folder, run
 * starts the program there, and arcs reads a result back as "HEADdeprel" tokens, so assertions
 * compare words by index across both example sentences. A, B, C and GOLD are absolute paths
 * because every run works inside the temporary folder.
 */
package melvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MergeResults as its main does, in a new JVM in a temporary folder, with the stand-in
 * stubs/eval07.pl as the evaluation script. Parses are written from the words of
 * example/gold.conll, with one "HEADdeprel" per word in a spec.
 */
public class MergeResultsTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds the exit code of the latest run only, so read it right after the run it is meant to
	 * check.
	 */
	private int exitStatus;
	
	private static final String GOLD = example("gold.conll");
	private static final String A    = example("a.conll");
	private static final String B    = example("b.conll");
	private static final String C    = example("c.conll");
	
	private static String example (String name) {
		return new File("example", name).getAbsolutePath();
	}
	
	/**
	 * Starts the running JVM's own java binary with the same class path; standard error joins the
	 * output, which is read to the end before waitFor.
	 */
	private String run (String... args) throws Exception {
		Vector <String> command = new Vector <String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-DEVALUATOR="+new File("stubs/eval07.pl").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "melvetec.MergeResults"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		exitStatus = process.waitFor();
		return output;
	}
	
	// the words of example/gold.conll with the heads and deprels of spec, and feats in FEATS
	private String conll (String feats, String spec) throws Exception {
		// Token i of spec fills the i-th non-blank line of the gold file, counting across
		// sentences, so spec needs at least as many tokens as gold has words.
		String [] arcs = spec.split(" ");
		String text = "";
		int i = 0;
		for (String line : Files.readAllLines(new File(GOLD).toPath())) {
			if (!line.isEmpty()) {
				String [] columns = line.split("\t");
				columns[5] = feats;
				// The digits of a token become HEAD and the rest DEPREL, so "0ROOT" gives 0 and
				// ROOT; blank lines are copied as they are, which keeps gold's sentence breaks.
				columns[6] = arcs[i].replaceAll("\\D", "");
				columns[7] = arcs[i++].replaceAll("\\d", "");
				line = String.join("\t", columns);
			}
			text += line+"\n";
		}
		return text;
	}
	
	private String parse (String name, String spec) throws Exception {
		File file = new File(folder.getRoot(), name);
		// The file name also fills FEATS, so an output line shows which input its other columns
		// were taken from.
		Files.writeString(file.toPath(), conll(name, spec));
		return file.getPath();
	}
	
	private String read (String fileName) throws Exception {
		return Files.readString(new File(folder.getRoot(), fileName).toPath());
	}
	
	// the "HEADdeprel" of every word of a CoNLL file
	private String [] arcs (String fileName) throws Exception {
		Vector <String> arcs = new Vector <String>();
		for (String line : read(fileName).split("\n")) {
			// Blank lines are skipped, so indices 0 to 5 are the words of sentence 1 and 6 to 9
			// those of sentence 2.
			if (!line.isEmpty())
				arcs.add(line.split("\t")[6]+line.split("\t")[7]);
		}
		return arcs.toArray(new String[0]);
	}
	
	// Word 6 of sentence 1 has three heads, one vote each, and the first wins. Word 4 of
	// sentence 2 has two votes for head 2, with different labels, and one for head 1.
	private String [] mergeWithLabelStrategy (String... options) throws Exception {
		Vector <String> args = new Vector <String>(Arrays.asList(options));
		args.addAll(Arrays.asList("-o", "out.conll", "-F",
				parse("a", "2det 3nsubj 0ROOT 5det 3dobj 2advmod 2dobj 0ROOT 4advmod 2advmod"),
				parse("b", "2det 3nsubj 0ROOT 5det 3dobj 3npadvmod 2nsubj 0ROOT 4advmod 2dep"),
				parse("c", "2det 3nsubj 0ROOT 5det 3dobj 5npadvmod 2nsubj 0ROOT 4advmod 1amod")));
		run(args.toArray(new String[0]));
		return arcs("out.conll");
	}
	
	// Held out, a is right but on the RB words, b is right on the RB words alone, and a outvotes
	// b twice (as b and c) on dog (NN) and quickly (RB).
	private String [] mergeWeighted (String strategy) throws Exception {
		String ha = parse("ha", "2det 3nsubj 0ROOT 5det 3dobj 3x 2nsubj 0ROOT 4x 2x");
		String hb = parse("hb", "0x 0x 0x 0x 0x 3advmod 0x 0x 4advmod 2advmod");
		String a  = parse("a", "2det 3nsubj 0ROOT 5det 3dobj 3advmod 2nsubj 0ROOT 4advmod 2advmod");
		String b  = parse("b", "2det 5nsubj 0ROOT 5det 3dobj 5advmod 2nsubj 0ROOT 4advmod 2advmod");
		// hb is given twice so that each of the three inputs has its own held-out file, and both b
		// inputs get hb.
		run("-w", strategy, "-h", GOLD, "-H", ha, hb, hb, "-o", "out.conll", "-F", a, b, b);
		return arcs("out.conll");
	}
	
	@Test
	public void withoutArgumentsTheHelpIsPrinted () throws Exception {
		assertTrue(run().contains("Arguments: [options] -F <Input CoNLL files...>"));
		assertEquals(0, exitStatus);
	}
	
	@Test
	public void theMergeTakesTheHeadsFromTheSpanningTreeAndTheRestFromTheFirstInput () throws Exception {
		// In sentence 2 the best head of each word alone gives the cycle 1->4->3->1.
		run("-o", "out.conll", "-F",
				parse("a", "2det 3nsubj 0ROOT 5det 3dobj 5advmod 3nn 0ROOT 4advmod 2advmod"),
				parse("b", "2amod 3nsubj 0ROOT 5det 3dobj 3advmod 2nsubj 0ROOT 4advmod 1amod"),
				parse("c", "2det 3nsubj 0ROOT 5det 2dobj 3advmod 3nn 0ROOT 2advmod 1amod"));
		// Sentence 1 follows the majority, e.g. word 6 takes 3advmod over a's 5advmod; in sentence
		// 2 the cycle is broken at word 1, which takes head 2 and nsubj from b. FEATS stays "a",
		// the first input.
		assertEquals(conll("a", "2det 3nsubj 0ROOT 5det 3dobj 3advmod 2nsubj 0ROOT 4advmod 1amod"), 
				read("out.conll"));
	}
	
	@Test
	public void eachLabelStrategyChoosesItsOwnWay () throws Exception {
		// Each row holds the -l value, the expected arcs of word 6 of sentence 1 and of word 1 of
		// sentence 2, and then a prefix for word 4 of sentence 2, so only head 2 is checked for
		// strategies 2 and 3.
		String [][] expected = {
				{"1", "2advmod", "2dobj", "2advmod"},
				{"2", "2npadvmod", "2nsubj", "2"},
				{"3", "2advmod", "2nsubj", "2"},
				{"4", "2advmod", "2nsubj", "1amod"}};
		for (String [] strategy : expected) {
			String [] arcs = mergeWithLabelStrategy("-l", strategy[0]);
			assertEquals(strategy[1], arcs[5]);
			assertEquals(strategy[2], arcs[6]);
			assertTrue(arcs[9].startsWith(strategy[3]));
		}
		assertEquals("1amod", mergeWithLabelStrategy()[9]);
	}
	
	@Test
	public void anExcludedDeprelDoesNotVoteAndARenamedOneIsRenamedInTheOutput () throws Exception {
		// With advmod excluded, only the npadvmod votes of b and c remain on word 6, for heads 3
		// and 5, and the first of them, b's 3, wins.
		assertEquals("3npadvmod", mergeWithLabelStrategy("-d", "advmod")[5]);
		// nsubj appears in all three inputs at word 2 and in b and c at word 1 of sentence 2, and
		// both come out labelled SBJ.
		String [] arcs = mergeWithLabelStrategy("-d", "nsubj=>SBJ");
		assertEquals("3SBJ", arcs[1]);
		assertEquals("2SBJ", arcs[6]);
	}
	
	@Test
	public void withoutOutputFileTheMergeIsMadeInMergedAndKeptOnlyWithK () throws Exception {
		run("-F", A, B, C);
		File merged = new File(folder.getRoot(), "merged");
		// A length of 0 rather than a null list shows that merged is created even without -k.
		assertEquals(0, merged.list().length);
		String output = run("-k", "-F", A, B, C);
		assertEquals(1, merged.list().length);
		assertTrue(output.contains("Merged file merged/"+merged.list()[0]+" created."));
		assertEquals(Files.readString(new File(GOLD).toPath()), read("merged/"+merged.list()[0]));
	}
	
	@Test
	public void wrongArgumentsPrintTheirErrorAndExitWithStatus1 () throws Exception {
		String [][] cases = {
				{"Error: \"-F\" was not found in the right place", "-o", "out.conll", A},
				{"Wrong value for -l.", "-l", "5", "-F", A},
				{"Wrong value for -w.", "-w", "7", "-F", A},
				{"Error!", "-w", "3", "-F", A},
				{"does not match the number of held-out parsed files", "-h", GOLD, "-H", A, "-F", A, B}};
		for (String [] wrong : cases) {
			assertTrue(run(Arrays.copyOfRange(wrong, 1, wrong.length)).contains(wrong[0]));
			assertEquals(1, exitStatus);
		}
	}
	
	@Test
	public void theMergeIsScoredAgainstTheGoldStandard () throws Exception {
		assertTrue(run("-g", GOLD, "-F", A, B, C).contains("All parsers together: 1.0\n"
				+"  Labeled   attachment score: 10 / 10 * 100 = 100.00 %\n"
				+"  Unlabeled attachment score: 10 / 10 * 100 = 100.00 %\n"
				+"  Label accuracy score:       10 / 10 * 100 = 100.00 %\n"));
	}
	
	@Test
	public void withEEachInputIsScoredAloneBeforeTheMerge () throws Exception {
		String output = run("-e", "-g", GOLD, "-F", A, B, C);
		for (String input : new String [] {A, B, C}) {
			// Each input's path is printed on the line above its scores; scored>0 together with
			// the second bound places every single score before the merge's.
			int scored = output.indexOf(input+"\n  Labeled   attachment score: 8 / 10 * 100 = 80.00 %");
			assertTrue(scored>0 && scored<output.indexOf("All parsers together: 1.0"));
		}
	}
	
	@Test
	public void withCEverySubsetIsScoredInAscendingOrder () throws Exception {
		String output = run("-c", "-g", GOLD, "-F", A, B, C);
		// The accuracy is the text before "->", and the values must come out as exactly these
		// three, in this order, with the full subset 111 listed at 1.0.
		assertTrue(output.contains("Best: 111\n"));
		Vector <String> accuracies = new Vector <String>();
		for (String line : output.split("\n")) {
			if (line.contains("->"))
				accuracies.add(line.substring(0, line.indexOf("->")));
		}
		assertEquals(Arrays.asList("0.8", "0.9", "1.0"), accuracies);
		assertTrue(output.contains("\n1.0->[111]\n"));
	}
	
	@Test
	public void byAccuracyTheMoreAccurateParserOutvotesTwoWeakerOnes () throws Exception {
		// Held out, ha has the right label on 7 of the 10 words and hb on 3, so the single a
		// carries both dog and quickly against the two copies of b.
		String [] arcs = mergeWeighted("3");
		assertEquals("3nsubj", arcs[1]);
		assertEquals("3advmod", arcs[5]);
	}
	
	@Test
	public void byCpostagAccuracyEachWordWeighsTheParsersByItsTag () throws Exception {
		// Judged per tag, ha scores 0 on the RB words, which hands quickly to b, while dog (NN)
		// still goes to a.
		String [] arcs = mergeWeighted("4");
		assertEquals("3nsubj", arcs[1]);
		assertEquals("5advmod", arcs[5]);
	}
	
	@Test
	public void aMissingGoldStandardLeavesTheMergeUnscored () throws Exception {
		String output = run("-g", "missing.conll", "-o", "out.conll", "-F", A, B, C);
		assertFalse(output.contains("All parsers together"));
		assertEquals(Files.readString(new File(GOLD).toPath()), read("out.conll"));
	}

}
