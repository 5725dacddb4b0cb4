package melvetec.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scores CoNLL files against a gold standard with the CoNLL-2007 evaluation script, run as
 * "PERL EVAL_SCRIPT -g gold -s system", and reads the scores from what it prints.
 */
public class Evaluation {
	
	/**
	 * Both values must be set before evaluateEval07 runs.
	 */
	private static String PERL;
	private static String EVAL_SCRIPT;
	
	public static String getPERL () {
		return PERL;
	}
	
	public static void setPERL (String perl) {
		PERL = perl;
	}
	
	public static String getEVAL_SCRIPT () {
		return EVAL_SCRIPT;
	}
	
	public static void setEVAL_SCRIPT (String evalScript) {
		EVAL_SCRIPT = evalScript;
	}
	
	/**
	 * Returns what the script prints on standard output; with print true the total scores are
	 * printed too.
	 */
	public static String evaluateEval07 (String systemFile, String goldFile, boolean print) {
		String result = "";
		try {
			// The script's error output goes straight to the console, so no unread pipe can fill
			// up and stall the script.
			Process process = new ProcessBuilder(PERL, EVAL_SCRIPT, "-g", goldFile, "-s", systemFile)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			try (InputStream output = process.getInputStream()) {
				// Standard output is read to the end before waiting, because waiting first could
				// block on a full pipe. The bytes are decoded with the platform charset.
				result = new String(output.readAllBytes());
			}
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			// On failure the result is whatever was read before it, possibly empty.
			e.printStackTrace();
		}
		if (print)
			System.out.println(extractTotalAccuracyOnly(result));
		return result;
	}
	
	public static void evaluateSingleParsersEval07 (String goldFile, Vector <String> systemFiles) {
		for (String systemFile : systemFiles) {
			System.out.println(systemFile);
			// Note the argument order: the system file comes first, then the gold file.
			evaluateEval07(systemFile, goldFile, true);
		}
	}
	
	/**
	 * The first three lines: labeled attachment, unlabeled attachment and label accuracy score.
	 */
	public static String extractTotalAccuracyOnly (String evalResult) {
		// This needs at least three lines.
		String [] lines = evalResult.split("\n");
		return lines[0]+"\n"+lines[1]+"\n"+lines[2];
	}
	
	/**
	 * Reads "Labeled   attachment score: 32 / 45 * 100 = 71.11 %" as 0.7111.
	 */
	public static double getLabeledAccuracy (String evalResult) {
		String line = evalResult.split("\n")[0];
		// The first line must have '=' before '%'. The trimmed text between them is the
		// percentage.
		return Double.parseDouble(line.substring(line.indexOf('=')+1, line.indexOf('%')).trim())/100;
	}
	
	/**
	 * Maps each CPOSTAG of the table "The overall accuracy and its distribution over CPOSTAGs" to
	 * both right / words. The table ends at the first blank line after its title.
	 */
	public static Hashtable <String, Double> getLabeledAccuracyByPostag (String evalResult) {
		Hashtable <String, Double> accuracies = new Hashtable <String, Double>();
		String [] lines = evalResult.split("\n");
		int i = 0;
		// Without the title, i reaches lines.length and the map stays empty.
		while (i<lines.length && !lines[i].contains("The overall accuracy and its distribution over CPOSTAGs"))
			i++;
		// i++ first skips the title line. Rows after the table's closing blank line are never
		// read.
		for (i++; i<lines.length && !lines[i].trim().isEmpty(); i++) {
			// columns: tag, words, right head, %, right dep, %, both right, %
			String [] columns = lines[i].split("\\|");
			// This skips the dashed rules (one column), the header rows (no count in the words
			// column, or only seven columns) and the total row.
			if (columns.length<8 || !columns[1].trim().matches("\\d+") || columns[0].trim().equals("total"))
				continue;
			// The counts are used rather than the rounded percentages: NN gives 26/30, about
			// 0.867, not 0.87. A tag with 0 words gives NaN. A repeated tag keeps its later row.
			accuracies.put(columns[0].trim(), 
				Double.parseDouble(columns[6].trim())/Double.parseDouble(columns[1].trim()));
		}
		return accuracies;
	}

}
