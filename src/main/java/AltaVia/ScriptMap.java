package AltaVia;

import java.util.LinkedHashMap;

/** A script object: named values, in the order they were put. */
public class ScriptMap extends LinkedHashMap<String, Object>
{
}
