/*
 * Writes sentences to one file in the layout ReadCoNLL reads back: each word's columns joined by
 * tabs on its own line, and a blank line after every sentence. Any number of writeSentence calls
 * may follow the constructor, and the buffered text is only sure to reach the file once
 * closeWriting has closed the writer.
 */
package melvetec.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import melvetec.auxiliaries.Sentence;

public class WriteCoNLL {
	
	private String fileName;
	private BufferedWriter writer;
	
	public WriteCoNLL (String fileName) {
		this.fileName = fileName;
		try {
			writer = Files.newBufferedWriter(Paths.get(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeSentence (Sentence sentence) {
		try {
			for (int i=0; i<sentence.getWordCount(); i++) {
				writer.write(String.join("\t", sentence.getWord(i).getColumns())+"\n");
			}
			writer.write("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flushes and closes the file. With verbose true it also prints the name of the written file.
	 */
	public void closeWriting (boolean verbose) {
		try {
			writer.close();
			if (verbose)
				System.out.println(fileName+" written.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
