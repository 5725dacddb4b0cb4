/*
 * Combines several dependency parses of the same CoNLL-formatted sentences into one parse per
 * sentence by weighted voting, then optionally scores the result against a gold standard through
 * the external Perl evaluator. The constructor runs everything in a fixed order: evaluator paths
 * from system properties, command-line options, a settings printout, then mergeAll. mergeAll reads
 * each input file and derives per-parser weights from held-out results. For each chosen subset of
 * parsers it sums the weights of every head-to-dependent arc in each sentence, takes the maximum
 * spanning tree of that graph and labels each kept arc by the selected deprel strategy. Options
 * parsed in fetchArguments are held in fields that every later step reads.
 */
package melvetec;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import melvetec.auxiliaries.Sentence;
import melvetec.auxiliaries.Word;
import melvetec.graph.Vertex;
import melvetec.graph.WeightedDirectedEdge;
import melvetec.graph.WeightedDirectedGraph;
import melvetec.io.Evaluation;
import melvetec.io.ReadCoNLL;
import melvetec.io.WriteCoNLL;

/**
 * An instance does all its work inside the constructor, so creating one runs the full merge and
 * evaluation.
 */
public class MergeResults {
	
	/**
	 * When null, or naming a file that does not exist, every accuracy report and the search for
	 * the best combination are skipped.
	 */
	private String goldStandardFileName;
	/**
	 * When set, the held-out parsed files must match the input files one to one. Accuracy-based
	 * weighting cannot run without it.
	 */
	private String heldoutFileName;
	/**
	 * Set by -o; then every combination is written to this same path and the file is kept.
	 */
	private String mergedFileName;
	private boolean evaluateAll;
	/**
	 * Not reset in fetchArguments, so it keeps its default false unless -c is given.
	 */
	private boolean combineAll;
	private boolean keepMergedFile;
	/**
	 * Input parses, indexed in parallel with heldoutParsedFilenames, the readers in mergeAll and
	 * the weight tables from getHeldOutAccuraciesForTestData.
	 */
	private Vector <String> filenames;
	private Vector <String> heldoutParsedFilenames;
	/**
	 * Arcs carrying this label get weight 0 in every merge strategy.
	 */
	private String excludedDeprel;
	/**
	 * Set together with replaceToDeprel from one -d value of the form from=>to, and applied to the
	 * merged output only.
	 */
	private String replaceFromDeprel;
	private String replaceToDeprel;
	private DeprelSelection deprelSelection;
	private WeightingStrategy weightingStrategy;
	
	/**
	 * Selected by -w values 2, 3 and 4; decides how getHeldOutAccuraciesForTestData fills each
	 * parser's weight table.
	 */
	private enum WeightingStrategy {
		ALL_EQUAL,
		WEIGHT_BY_ACCURACY,
		WEIGHT_BY_CPOSTAG_ACCURACY
	}
	
	/**
	 * Selected by -l values 1 to 4; decides how arc scores enter the graph and how the merged
	 * tree's labels are picked.
	 */
	private enum DeprelSelection {
		FIRST_BEST,
		BEST_AMONG_ALL,
		BEST_AMONG_THE_SELECTED,
		LABELED_BEST_AMONG_THE_SELECTED;
	}
	
	/**
	 * With no arguments it prints usage and exits with status 0, before any property or option is
	 * read.
	 */
	public MergeResults (String[] args) {
		if (args.length==0) {
			printHelp();
			System.exit(0);
		}
		fetchEnvironmentVariables();
		fetchArguments(args);
		printSettings();
		mergeAll();
	}
	
	private void printHelp () {
		System.out.println("Wrong number of arguments.");
		System.out.println("Java arguments:");
		System.out.println("\t-DPERL <path to perl interpreter (default: \"perl\")>");
		System.out.println("\t-DEVALUATOR <path to perl evaluation script (default: \"eval07.pl\")>");
		System.out.println("Arguments: [options] -F <Input CoNLL files...>");
		System.out.println("\toptions:");
		System.out.println("\t-g <gold-standard file>");
		System.out.println("\t-o <merged output file>");
		System.out.println("\t-k <keep (do not delete) merged output file(s)>");
		System.out.println("\t-h <held-out test file (used for estimating weights; using gold-standard file if -h not specified)>");
		System.out.println("\t-H <held-out parsed files... (used for estimating weights; using gold-standard file if -h not specified)>");
		System.out.println("\t-e (activate evaluation of all individual input CoNLL files)");
		System.out.println("\t-c <combine all subsets of Input CoNLL files, and if gold-standard file is specified: sort results by accuracy (without -c: combine all input CoNLL files only)>");
		System.out.println("\t-l <Weighting strategy wrt the labels (default: LABELED_BEST_AMONG_THE_SELECTED)>\n\t\t1 = FIRST_BEST\n\t\t2 = BEST_AMONG_ALL\n\t\t3 = BEST_AMONG_THE_SELECTED\n\t\t4 = LABELED_BEST_AMONG_THE_SELECTED");
		System.out.println("\t-w <Weighting strategy wrt the parsers (default: 2)>\n\t\t2 = parsers are weighted equally\n\t\t3 = parsers are weighted according to total labeled accuracy\n\t\t4 = parsers are weighted according to labeled accuracy per coarse grained postag");
		System.out.println("\t-d <dependency type to exclude (defalult: exclude none)>");
	}
	
	private void printSettings () {
		System.out.println("####################################################");
		System.out.println("Perl: "+Evaluation.getPERL());
		System.out.println("Evaluation script: "+Evaluation.getEVAL_SCRIPT());
		System.out.println("----------------------------------------------------");
		System.out.println("Gold-standard file name:            "+goldStandardFileName);
		System.out.println("Held-out file name:                 "+heldoutFileName);
		System.out.println("Merged file name:                   "+mergedFileName);
		System.out.println("Evaluate parsed files individually: "+evaluateAll);
		System.out.println("Keep merged file:                   "+keepMergedFile);
		System.out.println("Deprel-selection:                   "+deprelSelection);
		System.out.println("Number of parsed files:             "+filenames.size());
		System.out.println("Number of held-out parsed files:    "+heldoutParsedFilenames.size());
		System.out.println("Weighting strategy wrt the parsers: "+weightingStrategy);
		System.out.println("Excluded deprel: "+excludedDeprel);
		System.out.println("####################################################");
		System.out.println();
	}
	
	/**
	 * Reads the JVM system properties set with -DPERL and -DEVALUATOR and stores them in
	 * Evaluation's static settings, falling back to the plain names perl and eval07.pl.
	 */
	private void fetchEnvironmentVariables () {
		String perl  = System.getProperty("PERL");
		if (perl==null) {
			System.out.println("Perl interpreter not specified (using Java argument -DPERL). Will try path \"perl\".");
			perl = "perl";
		}
		Evaluation.setPERL(perl);
		String evaluator = System.getProperty("EVALUATOR");
		if (evaluator==null) {
			System.out.println("Evaluation script not specified (using Java argument -DEVALUATOR). Will try path \"eval07.pl\".");
			evaluator = "eval07.pl";
		}
		Evaluation.setEVAL_SCRIPT(evaluator);
	}
	
	/**
	 * Every field is reset to its default first, except combineAll.
	 */
	private void fetchArguments (String[] args) {
		int i = 0;
		goldStandardFileName      = null;
		heldoutFileName           = null;
		mergedFileName            = null;
		evaluateAll               = false;
		keepMergedFile            = false;
		deprelSelection           = DeprelSelection.LABELED_BEST_AMONG_THE_SELECTED;
		weightingStrategy         = WeightingStrategy.ALL_EQUAL;
		filenames                 = new  Vector <String>();
		heldoutParsedFilenames    = new  Vector <String>();
		excludedDeprel            = null;
		replaceFromDeprel         = null;
		replaceToDeprel           = null;
		// Options are read only while the current token starts with '-'; each branch moves i past
		// the option and its value.
		while(i<args.length && args[i].startsWith("-")) {
			if (args[i].equals("-g")) {
				goldStandardFileName = args[i+1];
				i+=2;
			} else
			if (args[i].equals("-h")) {
				heldoutFileName = args[i+1];
				i+=2;
			} else
			if (args[i].equals("-H")) {
				// -H takes every following token up to the next one starting with '-', so held-out
				// parsed file names cannot begin with '-'.
				i++;
				while (i<args.length && !args[i].startsWith("-")) {
					heldoutParsedFilenames.add(args[i]);
					i++;
				}
			} else
			if (args[i].equals("-o")) {
				// -o also sets keepMergedFile, so the named file is never deleted after
				// evaluation.
				mergedFileName = args[i+1];
				keepMergedFile = true;
				i+=2;
			} else
			if (args[i].equals("-e")) {
				evaluateAll = true;
				i++;
			} else
			if (args[i].equals("-k")) {
				keepMergedFile = true;
				i++;
			} else
			if (args[i].equals("-c")) {
				combineAll = true;
				i++;
			} else
			if (args[i].equals("-l")) {
				// Integer.valueOf throws NumberFormatException on a non-numeric value; numbers
				// outside 1 to 4 end the program with status 1.
				switch (Integer.valueOf(args[i+1])) {
				case 1: 
					deprelSelection=DeprelSelection.FIRST_BEST;
					break;
				case 2: 
					deprelSelection=DeprelSelection.BEST_AMONG_ALL;
					break;
				case 3: 
					deprelSelection=DeprelSelection.BEST_AMONG_THE_SELECTED;
					break;
				case 4: 
					deprelSelection=DeprelSelection.LABELED_BEST_AMONG_THE_SELECTED;
					break;
				default :
					System.out.println("Wrong value for -l. Only 1, 2, 3 and 4 are possible.");
					System.exit(1);
				}
				i+=2;
			} else
			if (args[i].equals("-w")) {
				// Only 2, 3 and 4 are accepted here; any other number exits with status 1.
				switch (Integer.valueOf(args[i+1])) {
				case 2: 
					weightingStrategy = WeightingStrategy.ALL_EQUAL;
					break;
				case 3: 
					weightingStrategy = WeightingStrategy.WEIGHT_BY_ACCURACY;
					break;
				case 4: 
					weightingStrategy = WeightingStrategy.WEIGHT_BY_CPOSTAG_ACCURACY;
					break;
				default :
					System.out.println("Wrong value for -w. Only 1, 2, 3 and 4 are possible.");
					System.exit(1);
				}
				i+=2;
			} else
			if (args[i].equals("-d")) {
				// For example -d SBJ=>OBJ sets replaceFromDeprel to SBJ and replaceToDeprel to
				// OBJ, while -d P sets excludedDeprel to P. The target is the text after the first
				// =>.
				if (args[i+1].contains("=>")) {
					replaceFromDeprel = 
						args[i+1].substring(0, args[i+1].indexOf("=>"));
					replaceToDeprel   =
						args[i+1].substring(args[i+1].indexOf("=>")+2);
				} else {
					excludedDeprel = args[i+1];
				}
				i+=2;
			} else
			if (args[i].equals("-F")) {
				break;
			} else {
				System.out.println("Unknown option: "+args[i]);
				break;
			}
			
		}
		// The loop stops at -F or at the first unknown option, so this single check exits both
		// when -F is missing and when an unknown option stopped the loop.
		if (i>=args.length || !args[i].equals("-F")) {
			System.out.println("Error: \"-F\" was not found in the right place");
			System.exit(1);
		}
		i++;
		while (i<args.length) {
			filenames.add(args[i]);
			i++;
		}
		// One held-out parsed file is needed per input file, in the same order, because weights
		// are looked up by the input file's index.
		if (heldoutFileName!=null && heldoutParsedFilenames.size()!=filenames.size()) {
			System.out.println("Error: the number of parsed files ("+filenames.size()+") does not match the number of held-out parsed files ("+heldoutParsedFilenames.size()+").");
			System.exit(1);
		}
		// Accuracy-based weighting evaluates held-out parses against the held-out gold file, so it
		// needs -h.
		if (heldoutFileName==null && 
				(weightingStrategy==WeightingStrategy.WEIGHT_BY_ACCURACY ||
					weightingStrategy==WeightingStrategy.WEIGHT_BY_CPOSTAG_ACCURACY)) {
			System.out.println("Error!");
			System.exit(1);
		}
	}
	
	/**
	 * Without -o, each call makes a new, uniquely named temporary file under merged/ and creates
	 * that folder if needed. With -o, every call returns the same path, so each combination
	 * overwrites the previous one. On IOException the stack trace is printed and null is returned.
	 */
	private File createMergedFile () {
		if (mergedFileName==null) {
			File mergedFile = null;
			try {
				File folder = new File("merged/");
				if (!folder.isDirectory()) {
					folder.mkdir();
				}
				// The temporary file is created inside merged/, which is why that folder is
				// created first.
				mergedFile = File.createTempFile("merged", ".conll", folder);
				if (keepMergedFile)
					System.out.println("Merged file "+mergedFile.getPath()+" created.");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return mergedFile;
		}
		return new File(mergedFileName);
	}
	
	/**
	 * Called only when keepMergedFile is false; the boolean result of delete is ignored.
	 */
	private void deleteTmpFile (File mergedFile) {
		mergedFile.delete();
	}
	
	/**
	 * Builds one weight table per input file, keyed by coarse POS tag, which getWeight reads with
	 * "<any>" as its fallback key. For ALL_EQUAL each table holds only <any>=1.0, so every
	 * parser's vote counts 1.
	 */
	private Vector<Hashtable<String, Double>> getHeldOutAccuraciesForTestData () {
		Vector<Hashtable<String, Double>> heldOutAccuraciesForTestData = new Vector<>();
		String evalResult;
		if (weightingStrategy==WeightingStrategy.WEIGHT_BY_ACCURACY ||
				weightingStrategy==WeightingStrategy.WEIGHT_BY_CPOSTAG_ACCURACY) {
			System.out.println("Results on held-out test data:");
			System.out.println("------------------------------");
		}
		for (int i=0; i<filenames.size(); i++) {
			if (weightingStrategy==WeightingStrategy.ALL_EQUAL) {
				heldOutAccuraciesForTestData.add(new Hashtable<String, Double>());
				heldOutAccuraciesForTestData.lastElement().put("<any>", 1.0);
			} else if (weightingStrategy==WeightingStrategy.WEIGHT_BY_ACCURACY) {
				System.out.println(filenames.get(i)+" is weighted using:");
				evalResult = Evaluation.evaluateEval07 (heldoutParsedFilenames.get(i), heldoutFileName, true);
				heldOutAccuraciesForTestData.add(
						Evaluation.getLabeledAccuracyByPostag(evalResult));
				// The tag keys come from the per-tag report, but each is overwritten with the
				// file's total labeled accuracy, so all tags in the report share one weight. A tag
				// missing from the report falls through getWeight's fallbacks.
				for (String postag : heldOutAccuraciesForTestData.lastElement().keySet()) {
					heldOutAccuraciesForTestData.lastElement().put
						(postag, Evaluation.getLabeledAccuracy(evalResult));
				}
			} else if (weightingStrategy==WeightingStrategy.WEIGHT_BY_CPOSTAG_ACCURACY) {
				System.out.println(filenames.get(i)+" is weighted using:");
				// Here each tag keeps its own held-out labeled accuracy, and getWeight looks it up
				// by the dependent's tag. A parser that scored well on one tag therefore votes
				// more strongly on arcs into words with that tag.
				heldOutAccuraciesForTestData.add(
					Evaluation.getLabeledAccuracyByPostag(Evaluation.evaluateEval07 
						(heldoutParsedFilenames.get(i), heldoutFileName, true)));
			}
		}
		return heldOutAccuraciesForTestData;
	}
	
	/**
	 * Only the first reader's sentence count drives the loops, so every input file must hold the
	 * same sentences in the same order.
	 */
	private void mergeAll() {
		
		Vector <ReadCoNLL> readers           = new Vector<ReadCoNLL>();
		String evalResult;
		
		// Starts below any non-negative score so that the first evaluated combination becomes the
		// best.
		double bestAccuracy = -1.0;
		boolean [] bestComb = null;
		String bestLabeledAcc = null;
		// Maps each labeled accuracy to the combination strings that reached it; TreeMap iteration
		// later prints them from lowest to highest accuracy.
		TreeMap <Double, HashSet<String>> accuracy2resultSet = new TreeMap<Double, HashSet<String>>();
		
		for (int i=0; i<filenames.size(); i++) {
		    readers.add(new ReadCoNLL());
			readers.lastElement().readTabFile(filenames.get(i));
		}
		
		// Weights are computed once and reused for every combination.
		Vector<Hashtable<String, Double>> heldOutAccuraciesForTestData = getHeldOutAccuraciesForTestData();
		
		if (goldStandardFileName!=null && new File(goldStandardFileName).exists() && evaluateAll) {
			System.out.println("Results on gold-standard test data:");
			System.out.println("-----------------------------------");
			Evaluation.evaluateSingleParsersEval07(goldStandardFileName, filenames);
		}
		
		// each value of current encodes as bits which of the input files take part in the merge
		for (int current=(combineAll ? 1 : (int)(Math.pow(2, filenames.size())+0.01)-1); 
				current < (int)(Math.pow(2, filenames.size())+0.01); current++) {
			// current runs from 1 to 2^n - 1 with -c, covering each non-empty subset, and is only
			// 2^n - 1 without it, which selects every file. The +0.01 keeps the double from
			// Math.pow from truncating below the integer. Bits come lowest first, so for three
			// files current=6 gives {false,true,true}, merging the second and third files.
			boolean [] combination = decimal2binary(filenames.size(), current);
			Vector <Vector <Sentence>> sentencesToMerge = new Vector <Vector <Sentence>> ();
			// Indexed by sentence, then by position among the selected parsers. The first entry of
			// each inner vector is the sentence from the lowest-numbered selected file.
			for (int i=0; i<readers.firstElement().getSentences().size(); i++) {
				sentencesToMerge.add(new Vector<Sentence>());
			}
			File mergedFile = createMergedFile();
			WriteCoNLL mergedWriter = new WriteCoNLL(mergedFile.getPath());
			for (int i=0; i<filenames.size(); i++) {
				if (combination[i]) {
					for (int j=0; j<readers.firstElement().getSentences().size(); j++) {
						sentencesToMerge.get(j).add(readers.get(i).getSentences().get(j));
					}
				}
			}
			Vector<Sentence> mergedTreebank = mergeTreesIntoOneTree(sentencesToMerge, 
					heldOutAccuraciesForTestData);
			if (replaceFromDeprel!=null && replaceToDeprel!=null)
				replaceDeprels(mergedTreebank);
			for (Sentence sentence : mergedTreebank) {
				mergedWriter.writeSentence(sentence);
			}
			// Writing is closed before evaluation so the evaluator reads the complete file.
			mergedWriter.closeWriting(false);
			
			if (goldStandardFileName!=null && new File(goldStandardFileName).exists()) {
				// Without -c the string stays empty, so the single evaluation is stored under an
				// empty key.
				String combString = "";
				if (combineAll) {
					for (int j=0; j<combination.length; j++) {
						combString = combString.concat(combination[j] ? "1" : "0"); 
					}
				}
				System.out.print(".");
				evalResult = Evaluation.evaluateEval07 (mergedFile.getPath(), goldStandardFileName, false);
				
				HashSet <String> resultSet;
				// Combinations with equal accuracy collect their strings in one set.
				if ((resultSet = accuracy2resultSet.get(Evaluation.getLabeledAccuracy(evalResult)))==null) {
					resultSet = new HashSet <String>();
					accuracy2resultSet.put(Evaluation.getLabeledAccuracy(evalResult), resultSet);
				}
				resultSet.add(combString);
				// Strict > keeps the earliest combination (lowest current) when scores tie.
				if (Evaluation.getLabeledAccuracy(evalResult)>bestAccuracy) {
					bestAccuracy = Evaluation.getLabeledAccuracy(evalResult);
					bestComb = combination;
					bestLabeledAcc = Evaluation.extractTotalAccuracyOnly(evalResult);
				}
			}
			// Deletion comes after evaluation, which still needs the file.
			if (!keepMergedFile)
				deleteTmpFile(mergedFile);
		}

		// With -c, bestComb is printed with the first input file leftmost; without -c only the
		// single accuracy key is printed. Both cases end with the total-accuracy text of the best
		// run.
		if (goldStandardFileName!=null && new File(goldStandardFileName).exists()) {
			if (combineAll) {
				System.out.print("\nBest: ");
				for (int i=0; i<bestComb.length; i++) {
					System.out.print((bestComb[i] ? 1 : 0));
				}
				System.out.println();
				for (Double acc : accuracy2resultSet.keySet()) {
					System.out.println(acc+"->"+accuracy2resultSet.get(acc));
				}
			} else {
				System.out.print("\nAll parsers together: ");
				for (Double acc : accuracy2resultSet.keySet()) {
					System.out.println(acc);
				}
			}
			System.out.println(bestLabeledAcc);
		}
	}
	
	/**
	 * Fills the lowest power bits of decimal, least significant first, and drops any higher bits.
	 * For example power=3, decimal=5 gives remainders 1,0,1 and returns {true,false,true}.
	 */
	private boolean [] decimal2binary (int power, int decimal) {
		boolean [] retValue = new boolean[power];
		for (int i=0; i<power; i++) {
			int rem = decimal % 2;
			decimal = (decimal-rem)/2;
			retValue[i] = (rem==1 ? true : false);
		}
		return retValue;
	}
	
	/**
	 * Looks up the dependent's coarse POS tag, then "<any>", and otherwise warns and returns 0.5.
	 * An ALL_EQUAL table returns 1.0 for every tag through "<any>".
	 */
	private double getWeight (Hashtable <String, Double> hashtable, String cpostag) {
		Double weight;
		if ((weight = hashtable.get(cpostag))==null) {
			weight = hashtable.get("<any>");
		}
		if (weight==null) {
			System.out.println("Warning: CPOS \""+cpostag+"\" is missing");
			weight = 0.5;
		}
		return weight;
	}
	
	/**
	 * BEST_AMONG_THE_SELECTED and LABELED_BEST_AMONG_THE_SELECTED build the same tables here. They
	 * differ only in getWeightedGraph, which switches on the same field to turn those tables into
	 * edge weights.
	 */
	private Vector <Sentence> mergeTreesIntoOneTree (Vector <Vector <Sentence>> sentencesToMerge, 
			Vector<Hashtable<String, Double>> heldOutAccuraciesForTestData) {
		switch (deprelSelection) {
		case FIRST_BEST:
			return mergeTreesIntoOneTreeForFIRST_BEST(sentencesToMerge, heldOutAccuraciesForTestData);
		case BEST_AMONG_ALL:
			return mergeTreesIntoOneTreeForBEST_AMONG_ALL(sentencesToMerge, heldOutAccuraciesForTestData);
		case BEST_AMONG_THE_SELECTED:
		case LABELED_BEST_AMONG_THE_SELECTED:
			return mergeTreesIntoOneTreeForBEST_AMONG_THE_SELECTED(sentencesToMerge, heldOutAccuraciesForTestData);
		}
		return null;
	}
	
	/**
	 * An arc's score is the sum of all parser weights for that head and dependent. The chosen
	 * arc's label is taken from the single highest-weighted vote for it, and on a tie the parser
	 * that came first keeps its label.
	 */
	private Vector <Sentence> mergeTreesIntoOneTreeForFIRST_BEST (Vector <Vector <Sentence>> sentencesToMerge, 
			Vector<Hashtable<String, Double>> heldOutAccuraciesForTestData) {
		Vector <Sentence> mergedTreebank = new Vector<Sentence>();
		double [][] weights;
		String [][] deprels;
		double [][] bestWeights;
		for (int i=0; i<sentencesToMerge.size(); i++) {
			// Vertex ids restart for each sentence because the tree builder reads a vertex id back
			// as a word position, with vertex 0 as the root that heads of 0 point to.
			Vertex.resetIdCounter();
			Vector <Vertex> vertices          = new Vector <Vertex>();
			// One vertex for the root plus one per word of the first selected parse; that parse
			// sets the sentence length for all parsers.
			for (int j=0; j<=sentencesToMerge.get(i).get(0).getWordCount(); j++) {
				vertices.add(new Vertex());
			}
			// Tables are indexed [head][dependent id] and have one more row and column than there
			// are vertices.
			weights = new double [vertices.size()+1][vertices.size()+1];
			bestWeights = new double [vertices.size()+1][vertices.size()+1];
			deprels = new String [vertices.size()+1][vertices.size()+1];
			for (int j=0; j<sentencesToMerge.get(i).size(); j++) {
				Sentence tree = sentencesToMerge.get(i).get(j);
				for (int k=0; k<tree.getWordCount(); k++) {
					Word word = tree.getWord(k);
					double weight;
					// An excluded label contributes 0, so it adds nothing to the arc score. It
					// cannot win the label either, since bestWeights starts at 0 and an update
					// needs a strictly greater weight.
					if (excludedDeprel==null || !word.getDeprel().equals(excludedDeprel))
						weight = getWeight (heldOutAccuraciesForTestData.get(j), word.getCpostag());
					else 
						weight = 0.0;
					// For example, votes of 0.8 for SBJ and 0.9 for OBJ on the same arc give that
					// arc a score of 1.7 and the label OBJ.
					weights [word.getHead()][word.getId()] += weight;
					if (weight>bestWeights[word.getHead()][word.getId()]) {
						bestWeights[word.getHead()][word.getId()] = weight;
						deprels[word.getHead()][word.getId()] = word.getDeprel();
					}
				}
			}
			Vector <WeightedDirectedEdge> weightedEdges = 
				getWeightedGraph (vertices, weights, null);
			WeightedDirectedGraph graph         = 
				new WeightedDirectedGraph(new HashSet <Vertex>(vertices), weightedEdges);
			mergedTreebank.add(
				createTreeForMergedTreebankForFIRST_BEST
					(sentencesToMerge.get(i).get(0), graph, deprels));
		}
		return mergedTreebank;
	}
	
	/**
	 * Arc scores are summed as in FIRST_BEST, but labels are voted per dependent regardless of
	 * head. Each dependent's table adds up weights per label across all parsers, even parsers that
	 * chose a different head.
	 */
	private Vector <Sentence> mergeTreesIntoOneTreeForBEST_AMONG_ALL (Vector <Vector <Sentence>> sentencesToMerge, 
			Vector<Hashtable<String, Double>> heldOutAccuraciesForTestData) {
		Vector <Sentence> mergedTreebank = new Vector<Sentence>();
		double [][] weights;
		Vector <Hashtable <String, Double>> deprelWeights;
		for (int i=0; i<sentencesToMerge.size(); i++) {
			Vertex.resetIdCounter();
			Vector <Vertex> vertices          = new Vector <Vertex> ();
			deprelWeights = new Vector <Hashtable <String, Double>> ();
			for (int j=0; j<=sentencesToMerge.get(i).get(0).getWordCount(); j++) {
				vertices.add(new Vertex());
				deprelWeights.add(new Hashtable<String, Double>());
			}
			weights      = new double [vertices.size()+1][vertices.size()+1];
			for (int j=0; j<sentencesToMerge.get(i).size(); j++) {
				Sentence tree = sentencesToMerge.get(i).get(j);
				for (int k=0; k<tree.getWordCount(); k++) {
					Word word = tree.getWord(k);
					double weight;
					if (excludedDeprel==null || !word.getDeprel().equals(excludedDeprel))
						weight = getWeight (heldOutAccuraciesForTestData.get(j), word.getCpostag());
					else 
						weight = 0.0;
					weights   [word.getHead()][word.getId()               ] += weight;
					Double value;
					// Indexed by k+1, the word's position counted from 1; slot 0, for the root,
					// stays empty.
					if ((value=deprelWeights.get(k+1).get(word.getDeprel()))==null)
						deprelWeights.get(k+1).put(word.getDeprel(), new Double(weight));
					else
						deprelWeights.get(k+1).put(word.getDeprel(), new Double(value.doubleValue()+weight));
				}
			}
			Vector <WeightedDirectedEdge> weightedEdges = 
				getWeightedGraph (vertices, weights, null);
			WeightedDirectedGraph graph         = 
				new WeightedDirectedGraph(new HashSet <Vertex>(vertices), weightedEdges);
			mergedTreebank.add(
				createTreeForMergedTreebankForBEST_AMONG_ALL
					(sentencesToMerge.get(i).get(0), graph, deprelWeights));
		}
		return mergedTreebank;
	}
	
	/**
	 * Labels are voted per arc: deprelWeights[head][dependent] sums the weight of each label
	 * proposed for exactly that arc. The label chosen later therefore depends on which head the
	 * spanning tree keeps.
	 */
	private Vector <Sentence> mergeTreesIntoOneTreeForBEST_AMONG_THE_SELECTED (Vector <Vector <Sentence>> sentencesToMerge, 
			Vector<Hashtable<String, Double>> heldOutAccuraciesForTestData) {
		Vector <Sentence> mergedTreebank = new Vector<Sentence>();
		double [][] weights;
		Hashtable <String, Double> [][] deprelWeights;
		for (int i=0; i<sentencesToMerge.size(); i++) {
			Vertex.resetIdCounter();
			Vector <Vertex> vertices          = new Vector <Vertex> ();
			// A raw Hashtable array is used because Java cannot create arrays of a generic type.
			// Every cell gets an empty table so the lookups below never meet a null cell.
			deprelWeights = new Hashtable[sentencesToMerge.get(i).get(0).getWordCount()+1][];
			for (int j=0; j<=sentencesToMerge.get(i).get(0).getWordCount(); j++) {
				vertices.add(new Vertex());
				deprelWeights[j] = new Hashtable[sentencesToMerge.get(i).get(0).getWordCount()+1];
				for (int k=0; k<=sentencesToMerge.get(i).get(0).getWordCount(); k++) {
					deprelWeights [j][k] = new Hashtable <String, Double>();
				}
			}
			weights      = new double [vertices.size()+1][vertices.size()+1];
			for (int j=0; j<sentencesToMerge.get(i).size(); j++) {
				Sentence tree = sentencesToMerge.get(i).get(j);
				for (int k=0; k<tree.getWordCount(); k++) {
					Word word = tree.getWord(k);
					double weight;
					if (excludedDeprel==null || !word.getDeprel().equals(excludedDeprel))
						weight = getWeight (heldOutAccuraciesForTestData.get(j), word.getCpostag());
					else 
						weight = 0.0;
					// For example, two parsers with weights 0.8 and 0.7 that both propose 2->3 as
					// SBJ, plus a third with 0.9 proposing OBJ, give weights[2][3]=2.4 and the
					// label table {SBJ=1.5, OBJ=0.9}.
					weights   [word.getHead()][word.getId()] += weight;
					Double value;
					if ((value=deprelWeights[word.getHead()][word.getId()].get(word.getDeprel()))==null)
						deprelWeights[word.getHead()][word.getId()].put(word.getDeprel(), new Double(weight));
					else
						deprelWeights[word.getHead()][word.getId()].put(word.getDeprel(), new Double(value.doubleValue()+weight));
				}
			}
			Vector <WeightedDirectedEdge> weightedEdges = 
				getWeightedGraph (vertices, weights, deprelWeights);
			WeightedDirectedGraph graph         = 
				new WeightedDirectedGraph(new HashSet <Vertex>(vertices), weightedEdges);
			mergedTreebank.add(
				createTreeForMergedTreebankForBEST_AMONG_THE_SELECTED
					(sentencesToMerge.get(i).get(0), graph, deprelWeights));
		}
		return mergedTreebank;
	}
	
	/**
	 * Turns the score tables into candidate edges for the spanning-tree search. rootFound only
	 * decides whether an empty line is printed when no edge leaves the root vertex.
	 */
	private Vector <WeightedDirectedEdge> getWeightedGraph (Vector <Vertex> vertices, 
			double [][] weights, Hashtable <String, Double>[][] deprelWeights) {
		boolean rootFound = false;
		Vector <WeightedDirectedEdge> weightedEdges = new Vector<WeightedDirectedEdge>();
		double bestWeight;
		String bestDeprel;
		switch (deprelSelection) {
		case FIRST_BEST :
		case BEST_AMONG_ALL :
		case BEST_AMONG_THE_SELECTED :
			for (int j=0; j<weights.length; j++) {
				for (int k=0; k<weights.length; k++) {
					// The small threshold drops arcs that no parser proposed and arcs that only
					// carried the excluded label.
					if (weights[j][k]>0.00001) {
						weightedEdges.add(new WeightedDirectedEdge(
								vertices.get(j), 
								vertices.get(k), 
								weights [j][k]));
						if (j==0) rootFound = true;
					}
				}
			}
			break;
		// Here an edge weighs only as much as its best label, not the arc's total: in the 2->3
		// example the edge weighs 1.5 (SBJ) instead of 2.4. An arc whose votes all weighed 0 still
		// gets an edge, since 0 beats the starting -1. FIRST_BEST and BEST_AMONG_ALL pass null
		// tables but never reach this branch.
		case LABELED_BEST_AMONG_THE_SELECTED :
			for (int j=0; j<deprelWeights.length; j++) {
				for (int k=0; k<deprelWeights[j].length; k++) {
					bestWeight = -1.0;
					bestDeprel = null;
					for (String deprel : deprelWeights[j][k].keySet()) {
						if (deprelWeights[j][k].get(deprel).doubleValue()>bestWeight) {
							bestWeight = deprelWeights[j][k].get(deprel).doubleValue();
							bestDeprel = deprel;
						}
					}
					if (bestDeprel!=null) {
						weightedEdges.add(new WeightedDirectedEdge(
								vertices.get(j), 
								vertices.get(k), 
								bestWeight));
						if (j==0) rootFound = true;
					}
				}
			}
		}
		if (!rootFound) {
			System.out.println();
		}
		return weightedEdges;
	}
	
	/**
	 * Copies each word of the organising tree, the first selected parse, and sets its head from
	 * the maximum spanning tree. For each j the edge list is searched linearly for the edge
	 * entering vertex j+1, so output words come in id order 1..n, one per incoming edge.
	 */
	private Sentence createTreeForMergedTreebankForFIRST_BEST (Sentence organisingTree, 
			WeightedDirectedGraph graph, String [][] deprels) {
		Sentence mergedTree = new Sentence(organisingTree.getWordCount(), organisingTree.getId(),
				organisingTree.getParser(), organisingTree.getUser(), organisingTree.getDate());				
		WeightedDirectedGraph mst = WeightedDirectedGraph.getMaximumSpanningTree(graph);
		for (int j=0; j<mst.getWeightedDirectedEdges().size(); j++) {
			int k=0;
			while (k<mst.getWeightedDirectedEdges().size() && mst.getWeightedDirectedEdges().get(k).getSecondVertex().getId()!=j+1) k++;
			Word word = new Word(organisingTree.getWord(mst.getWeightedDirectedEdges().get(k).getSecondVertex().getId()-1));
			word.setHead(mst.getWeightedDirectedEdges().get(k).getFirstVertex().getId());
			// The label is the one recorded for the best single vote on the chosen head and
			// dependent.
			word.setDeprel(deprels [word.getHead()][word.getId()]);
			mergedTree.addWord(word);
		}
		return mergedTree;
	}
	
	/**
	 * Heads are chosen as for FIRST_BEST; the label is the one with the highest summed weight for
	 * the dependent across all parsers, whatever head the tree chose. Ties go to whichever label
	 * the Hashtable iterates first.
	 */
	private Sentence createTreeForMergedTreebankForBEST_AMONG_ALL (Sentence organisingTree, 
			WeightedDirectedGraph graph, Vector<Hashtable<String, Double>> deprelWeights) {
		Sentence mergedTree = new Sentence(organisingTree.getWordCount(), organisingTree.getId(),
				organisingTree.getParser(), organisingTree.getUser(), organisingTree.getDate());				
		WeightedDirectedGraph mst = WeightedDirectedGraph.getMaximumSpanningTree(graph);
		for (int j=0; j<mst.getWeightedDirectedEdges().size(); j++) {
			int k=0;
			while (k<mst.getWeightedDirectedEdges().size() && mst.getWeightedDirectedEdges().get(k).getSecondVertex().getId()!=j+1) k++;
			Word word = new Word(organisingTree.getWord(mst.getWeightedDirectedEdges().get(k).getSecondVertex().getId()-1));
			word.setHead(mst.getWeightedDirectedEdges().get(k).getFirstVertex().getId());
			// get best deprel
			double bestWeight = -1.0;
			String bestDeprel = null;
			for (String deprel : deprelWeights.get(word.getId()).keySet()) {
				if (deprelWeights.get(word.getId()).get(deprel).doubleValue()>bestWeight) {
					bestDeprel = deprel;
					bestWeight = deprelWeights.get(word.getId()).
							get(deprel).doubleValue();
				}
			}
			word.setDeprel(bestDeprel);
			mergedTree.addWord(word);
		}
		return mergedTree;
	}
	
	/**
	 * Heads are chosen as for FIRST_BEST; the label is the one with the highest summed weight
	 * among votes for exactly the chosen arc. In the earlier example that is SBJ (1.5) over OBJ
	 * (0.9).
	 */
	private Sentence createTreeForMergedTreebankForBEST_AMONG_THE_SELECTED (Sentence organisingTree, 
			WeightedDirectedGraph graph, Hashtable<String, Double>[] [] deprelWeights) {
		Sentence mergedTree = new Sentence(organisingTree.getWordCount(), organisingTree.getId(),
				organisingTree.getParser(), organisingTree.getUser(), organisingTree.getDate());				
		WeightedDirectedGraph mst = WeightedDirectedGraph.getMaximumSpanningTree(graph);
		for (int j=0; j<mst.getWeightedDirectedEdges().size(); j++) {
			int k=0;
			while (k<mst.getWeightedDirectedEdges().size() && mst.getWeightedDirectedEdges().get(k).getSecondVertex().getId()!=j+1) k++;
			Word word = new Word(organisingTree.getWord(mst.getWeightedDirectedEdges().get(k).getSecondVertex().getId()-1));
			word.setHead(mst.getWeightedDirectedEdges().get(k).getFirstVertex().getId());
			// get best deprel
			double bestWeight = -1.0;
			String bestDeprel = null;
			for (String deprel : deprelWeights[word.getHead()][word.getId()].keySet()) {
				if (deprelWeights[word.getHead()][word.getId()].get(deprel).doubleValue()>bestWeight) {
					bestDeprel = deprel;
					bestWeight = deprelWeights[word.getHead()][word.getId()].
							get(deprel).doubleValue();
				}
			}
			word.setDeprel(bestDeprel);
			mergedTree.addWord(word);
		}
		return mergedTree;
	}
	
	/**
	 * Renames every merged label equal to replaceFromDeprel. It runs before writing, so both the
	 * output file and the gold evaluation see the new label.
	 */
	private void replaceDeprels (Vector <Sentence> mergedTree) {
		for (Sentence sentence : mergedTree) {
			for (int i=0; i<sentence.getWordCount(); i++) {
				Word word = sentence.getWord(i);
				if (word.getDeprel().equals(replaceFromDeprel)) 
					word.setDeprel(replaceToDeprel);
			}
		}
	}
	
	/**
	 * All processing happens in the constructor.
	 */
	public static void main (String [] args) {
		new MergeResults(args);
	}

}
