/*
 * Feeds a fixed report, laid out the way the evaluation script prints it, to the parsing methods
 * of Evaluation.
 */
package melvetec.io;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class EvaluationTest {
	
	/**
	 * The total row has to be skipped by its name, and the NN row after the blank line because the
	 * table ends there. The dashed and heading rows drop out because their words column is not a
	 * number.
	 */
	private static final String REPORT =
		  "  Labeled   attachment score: 32 / 45 * 100 = 71.11 %\n"
		+ "  Unlabeled attachment score: 36 / 45 * 100 = 80.00 %\n"
		+ "  Label accuracy score:       38 / 45 * 100 = 84.44 %\n"
		+ "\n"
		+ "  The overall accuracy and its distribution over CPOSTAGs\n"
		+ "  -----------+-------+-------+------+-------+------+-------+-------\n"
		+ "  Accuracy   | words | right |   %  | right |   %  | both  |   %\n"
		+ "             |       | head  |      |  dep  |      | right |\n"
		+ "  -----------+-------+-------+------+-------+------+-------+-------\n"
		+ "  total      |    45 |    36 |  80% |    38 |  84% |    32 |  71%\n"
		+ "  -----------+-------+-------+------+-------+------+-------+-------\n"
		+ "  NN         |    30 |    27 |  90% |    28 |  93% |    26 |  87%\n"
		+ "  VB         |    15 |     9 |  60% |    10 |  67% |     6 |  40%\n"
		+ "  -----------+-------+-------+------+-------+------+-------+-------\n"
		+ "\n"
		+ "  NN         |    99 |    99 | 100% |    99 | 100% |    99 | 100%\n";
	
	@Test
	public void theLabeledAccuracyIsReadInTotalAndPerCpostag () {
		// 71.11 is the text between '=' and '%', divided by 100.
		assertEquals(0.7111, Evaluation.getLabeledAccuracy(REPORT), 1e-9);
		Hashtable <String, Double> byPostag = Evaluation.getLabeledAccuracyByPostag(REPORT);
		// A size of 2 shows that both total and the late NN row were left out; NN is both right
		// over words, 26/30, not the rounded 87% column.
		assertEquals(2, byPostag.size());
		assertEquals(26.0/30, byPostag.get("NN"), 1e-9);
		assertEquals(6.0/15, byPostag.get("VB"), 1e-9);
	}

}
