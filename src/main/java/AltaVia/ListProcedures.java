package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * The operation that lists the stored procedures of the connection, as ProcedureRegistry names it for the host that runs it:
 * the .RSB scripts of ScriptRegistry, a row each with the attributes of its rsb:info (title, description...), those titled
 * as the "procedureName" input when one is given.
 */
public class ListProcedures implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		for (ScriptElement info : getInfos(writer.getString("procedureName"))) {
			for (Object attribute : info.attributes)
				writer.setProperty(((ScriptAttribute) attribute).getName(), ((ScriptAttribute) attribute).getValue());
			writer.writeRow();
		}
	}

	/** The rsb:info of each .RSB script titled procedureName (of each when it is null); a script that is not well-formed XML is skipped. */
	static List<ScriptElement> getInfos(String procedureName) throws MetadataException {
		ScriptRegistry registry = ScriptRegistry.getDynamics365();
		List<ScriptElement> infos = new ArrayList<ScriptElement>();
		for (String name : registry.getScriptNames()) {
			if (!name.endsWith(".RSB"))
				continue;
			ScriptElement info;
			try {
				info = (ScriptElement) new ScriptParser(name).parse(registry.getScript(name)).getChildren().get(0);
			} catch (ScriptException e) {
				continue;
			}
			if (procedureName == null || procedureName.equalsIgnoreCase(info.getAttribute("title")))
				infos.add(info);
		}
		return infos;
	}
}
