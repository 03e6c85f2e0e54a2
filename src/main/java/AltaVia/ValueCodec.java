package AltaVia;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the records a navigation column's value stands for: the rows of a temporary table of the session it
 * names ([Contact#TEMP]), a JSON object or array of objects, or XML (a root whose elements are the records, each
 * element of a record a value).
 */
public final class ValueCodec {
    private ValueCodec() {
    }

    /**
     * @param requireTable a temporary table the session lacks is an error (else no records)
     * @param inline JSON and XML values are read (else they are no records)
     */
    public static ColumnProperties[] parse(Session session, String value, String table, String column, boolean requireTable, boolean inline)
            throws Exception {
        List<ColumnProperties> records = new ArrayList<ColumnProperties>();
        String text = value.trim();
        // The test is indexOf > 0, so a value that begins with #temp is not a table name. A value
        // that starts with { or < is never read as a table, even if it holds #temp.
        if (text.toLowerCase().indexOf("#temp") > 0 && !text.startsWith("{") && !text.startsWith("<")) {
            String name = TableName.parse(text).build().getName();
            // A missing table gives no records unless requireTable is set.
            if (session.containsTable(name))
                records.addAll(session.getTable(name));
            else if (requireTable)
                throw new MetadataException(column, "The table [" + name + "] of the column [" + column + "] of [" + table + "] is not in memory.");
        } else if (inline && text.startsWith("<")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Doctype declarations are refused, so an XML value cannot declare entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
            for (Node record = root.getFirstChild(); record != null; record = record.getNextSibling()) {
                // Only element children count, so whitespace text between records is skipped.
                if (record instanceof Element) {
                    ColumnProperties row = new ColumnProperties();
                    for (Node field = record.getFirstChild(); field != null; field = field.getNextSibling())
                        if (field instanceof Element)
                            row.set(field.getNodeName(), field.getTextContent());
                    records.add(row);
                }
            }
        } else if (inline) {
            Object json = JsonWriter.read(text);
            // A single JSON object is read as one record.
            for (Object item : json instanceof List ? (List<?>) json : List.of(json)) {
                ColumnProperties row = new ColumnProperties();
                JsonRowReader.flatten((Map<?, ?>) item, "", null, null, row);
                records.add(row);
            }
        }
        return records.toArray(new ColumnProperties[0]);
    }

    /** A value as a record holds it: text in single quotes ('O''Neil') unquoted, else as it is. */
    public static String decode(String value) {
        // The length > 1 check keeps a lone quote as it is. 'O''Neil' gives O'Neil.
        return value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")
                ? value.substring(1, value.length() - 1).replace("''", "'") : value;
    }
}
