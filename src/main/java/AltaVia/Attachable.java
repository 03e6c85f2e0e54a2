package AltaVia;

/** A keyword that takes some of its child tags for itself (rsb:restrict takes its rsb:else). */
public interface Attachable
{
	/** Called for each child tag once the child's keyword object is made. */
	void attachTo(ScriptElement element) throws ScriptException;
}
