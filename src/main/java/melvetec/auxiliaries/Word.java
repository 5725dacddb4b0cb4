package melvetec.auxiliaries;

/**
 * One token of a CoNLL-X sentence, holding its ten columns: ID FORM LEMMA CPOSTAG POSTAG FEATS
 * HEAD DEPREL PHEAD PDEPREL.
 */
public class Word {
	
	private String [] columns;
	
	public Word (String [] columns) {
		// The array is kept as it is, so setHead and setDeprel write into the caller's array.
		this.columns = columns;
	}
	
	public Word (Word word) {
		// The copy gets its own array, so setting its head or deprel leaves the other word
		// unchanged.
		this.columns = word.columns.clone();
	}
	
	public String [] getColumns () {
		return columns;
	}
	
	public int getId () {
		return Integer.parseInt(columns[0]);
	}
	
	public String getCpostag () {
		return columns[3];
	}
	
	public int getHead () {
		return Integer.parseInt(columns[6]);
	}
	
	public void setHead (int head) {
		columns[6] = String.valueOf(head);
	}
	
	public String getDeprel () {
		return columns[7];
	}
	
	public void setDeprel (String deprel) {
		columns[7] = deprel;
	}

}
