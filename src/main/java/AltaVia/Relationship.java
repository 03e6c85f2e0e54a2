package AltaVia;

/**
 * A relation between two tables: the table it starts from and the table it leads to.
 */
public interface Relationship {
	String getSource();

	String getTarget();
}
