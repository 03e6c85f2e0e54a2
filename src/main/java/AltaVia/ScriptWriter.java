package AltaVia;

/** A writer of script output (the values and entries of a ValueWriter). */
public interface ScriptWriter
{
}
