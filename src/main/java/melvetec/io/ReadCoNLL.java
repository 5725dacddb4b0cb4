package melvetec.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import melvetec.auxiliaries.Sentence;
import melvetec.auxiliaries.Word;

/**
 * Reads a CoNLL-X file: one word per line in ten tab-separated columns, a blank line after each
 * sentence.
 */
public class ReadCoNLL {
	
	/**
	 * Sentences pile up over all readTabFile calls on this reader.
	 */
	private Vector <Sentence> sentences = new Vector <Sentence>();
	
	public void readTabFile (String fileName) {
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(fileName))) {
			Vector <Word> words = new Vector <Word>();
			String line;
			while ((line = reader.readLine())!=null) {
				// A whitespace-only line also ends a sentence. Repeated blank lines add no empty
				// sentences, because addSentence skips them.
				if (line.trim().isEmpty()) {
					addSentence(words);
					words = new Vector <Word>();
				} else {
					// The column count is not checked. split drops trailing empty fields, so a
					// line whose last columns are empty gives fewer than ten.
					words.add(new Word(line.split("\t")));
				}
			}
			// the last sentence counts even without a blank line after it
			addSentence(words);
		} catch (IOException e) {
			// Sentences read before the error are kept.
			e.printStackTrace();
		}
	}
	
	// A CoNLL file carries no parser, user or date, so those stay empty.
	private void addSentence (Vector <Word> words) {
		if (words.isEmpty())
			return;
		// The id is 1-based and runs on across every file this reader has read.
		Sentence sentence = new Sentence(words.size(), sentences.size()+1, "", "", "");
		for (Word word : words) {
			sentence.addWord(word);
		}
		sentences.add(sentence);
	}
	
	public Vector <Sentence> getSentences () {
		return sentences;
	}

}
