package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public interface ReleaseProblem {

	/**
	 *
	 * The level of the problem.
	 */
	public enum Level {
		/**
		 * Only ERROR makes ReleaseChecker.isReleasePossible refuse on its own; INFO and WARNING
		 * entries are reported alongside.
		 */
		INFO, WARNING, ERROR
	}

	/**
	 *
	 * Return the level of the problem.
	 *
	 * @return level of the problem
	 */
	Level getLevel();

	/**
	 *
	 * Return the message associated with the problem
	 *
	 * @return the message
	 */
	String getMessage();

	/**
	 *
	 * Return the document related with the problem.
	 *
	 * @return the document is related with the problem
	 */
	FesaDocument getDocument();


	/**
	 *
	 * Return the cpu that triggered the problem.
	 *
	 * @return the cpu that triggered the problem
	 */
	String getCpu();

}
