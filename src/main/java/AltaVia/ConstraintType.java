package AltaVia;

/**
 * Kinds of table constraint a column can take part in.
 */
public enum ConstraintType {
	/**
	 * Unique Key Constraint
	 */
	UNIQUE,
	
	/**
	 * Primary Key Constraint
	 */
	PRIMARY_KEY,
	
	/**
	 * Foreign Key Constraint
	 */
	FOREIGN_KEY,
	
	/**
	 * Check Constraint
	 */
	CHECK
}
