/*
 * Holds one answer's text and a Boolean flag marking it right or wrong, both set once in the
 * constructor and read back through getters.
 */
package model;

/**
 * This class is an answer of a problem: its text and whether it is right.
 *
 */
public class Answer {
	private String text;
	/**
	 * Boxed Boolean, so it can hold null as well as true or false.
	 */
	private Boolean validity;

	/**
	 * Constructor of an answer
	 * @param text text of the answer
	 * @param validity true if the answer is right, false if it is wrong
	 */
	public Answer(String text, Boolean validity) {
		this.text = text;
		this.validity = validity;
	}

	/**
	 * @return text of the answer
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return true if the answer is right, false if it is wrong
	 */
	public Boolean getValidity() {
		return validity;
	}
}
