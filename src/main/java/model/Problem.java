/*
 * Pairs a problem's text with the list of its Answer objects, both fixed at construction and read
 * back through getters.
 */
package model;

import java.util.ArrayList;

/**
 * This class is a problem of the quiz: a text and its answers.
 *
 */
public class Problem {
	private String text;
	private ArrayList<Answer> answers;

	/**
	 * Constructor of a problem
	 * @param text text of the problem
	 * @param answers answers of the problem
	 */
	public Problem(String text, ArrayList<Answer> answers) {
		this.text = text;
		// The list reference is kept as given, not copied, so later changes by the caller show
		// through getAnswers.
		this.answers = answers;
	}

	/**
	 * @return text of the problem
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return answers of the problem
	 */
	public ArrayList<Answer> getAnswers() {
		return answers;
	}
}
