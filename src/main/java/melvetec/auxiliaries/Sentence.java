/*
 * Holds one sentence's words in order, with an id and parser, user and date strings that are fixed
 * once it is built; words can only be appended.
 */
package melvetec.auxiliaries;

import java.util.Vector;

public class Sentence {
	
	private Vector <Word> words;
	private int id;
	private String parser;
	private String user;
	private String date;
	
	public Sentence (int wordCount, int id, String parser, String user, String date) {
		// wordCount only sets the starting capacity, so the vector starts empty and getWordCount
		// counts just the words added since.
		this.words  = new Vector <Word>(wordCount);
		this.id     = id;
		this.parser = parser;
		this.user   = user;
		this.date   = date;
	}
	
	public int getId () {
		return id;
	}
	
	public String getParser () {
		return parser;
	}
	
	public String getUser () {
		return user;
	}
	
	public String getDate () {
		return date;
	}
	
	public void addWord (Word word) {
		words.add(word);
	}
	
	public int getWordCount () {
		return words.size();
	}
	
	/**
	 * Counts from 0, so getWord(k) is the word with id k+1.
	 */
	public Word getWord (int index) {
		return words.get(index);
	}

}
