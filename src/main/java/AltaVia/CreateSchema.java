package AltaVia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The operation that writes the schema file of a table, as ProcedureRegistry names it for the host that runs it: a script
 * in the form of the built-in ones, its rsb:info an attr per column of the "TableName" input (as ModifiedDateColumns lists
 * them), its GET, MERGE, POST and DELETE calling the getop, mergeop, postop and deleteop inputs; written to the "FileName"
 * input, else returned Base64 in FileData.
 */
public class CreateSchema implements ProviderMarker {
	private static final String[] METHODS = { "GET", "getop", "MERGE", "mergeop", "POST", "postop", "DELETE", "deleteop" };

	public void execute(MetadataTableWriter writer) throws MetadataException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("connection", writer.getObject("connection"));
		values.put("TableName", Checks.requireInput(writer, "TableName"));
		MetadataTableWriter columns = new MetadataTableWriter(values);
		new ModifiedDateColumns().execute(columns);
		XmlPathWriter script = new XmlPathWriter();
		script.set("rsb:script@xmlns:rsb", "http://www.rssbus.com/ns/rsbscript/2");
		script.set("rsb:script/rsb:info@title", writer.getString("TableName"));
		for (int i = 0; i < columns.getRows().size(); i++) {
			ColumnProperties column = columns.getRows().get(i);
			String attr = "rsb:script/rsb:info/attr[" + i + "]@";
			script.set(attr + "name", column.get("ColumnName"));
			script.set(attr + "xs:type", column.get("DataTypeName"));
			script.set(attr + "key", String.valueOf(column.getBoolean("IsKey", false)));
			script.set(attr + "readonly", column.get("IsReadOnly"));
			script.set(attr + "other:internalname", column.get("other:internalcolumnname"));
		}
		for (int i = 0; i < METHODS.length; i += 2) {
			String method = "rsb:script/rsb:script[" + i / 2 + "]";
			script.set(method + "@method", METHODS[i]);
			script.set(method + "/rsb:call@op", writer.getString(METHODS[i + 1]));
			script.set(method + "/rsb:call@" + (i == 0 ? "in" : "input"), "_input");
			script.set(method + "/rsb:call/rsb:push", null);
		}
		String fileName = writer.getString("FileName");
		if (fileName == null) {
			writer.setProperty("FileData", Base64.getEncoder().encodeToString(script.toString().getBytes(StandardCharsets.UTF_8)));
		} else {
			try {
				Files.write(Paths.get(fileName), script.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw ExceptionFactory.create("The schema file {0} cannot be written: {1}", fileName, StringUtils.getMessage(e));
			}
		}
		writer.setProperty("Result", "true");
		writer.writeRow();
	}
}
