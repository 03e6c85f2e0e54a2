package AltaVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What an operation runs against: the values the host hands in (the "connection", the "query", the "logger"
 * and the inputs of the call, by name in any case) and the rows the operation writes out, one at a time.
 */
public class MetadataTableWriter
{
    private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final List<ColumnProperties> rows = new ArrayList<ColumnProperties>();
    private ColumnProperties current;

    public MetadataTableWriter(Map<String, ?> values)
    {
        this.values.putAll(values);
    }

    /** A value handed in, or null. */
    public Object getObject(String name)
    {
        return values.get(name);
    }

    /** A value handed in, as text; null when there is none. */
    public String getString(String name)
    {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** The names of the values handed in. */
    public java.util.Set<String> getNames()
    {
        return values.keySet();
    }

    /** The settings of the connection handed in. */
    public ConnectionSettings getSettings()
    {
        return (ConnectionSettings) getObject("connection");
    }

    /** A new, empty set of properties, apart from the rows. */
    public ColumnProperties createProperties()
    {
        return new ColumnProperties();
    }

    /** Starts a new row and returns it. */
    public ColumnProperties startRecord()
    {
        current = new ColumnProperties();
        return current;
    }

    /** The row being written; a row is started when there is none. */
    public ColumnProperties getCurrentRow()
    {
        return current == null ? startRecord() : current;
    }

    /** Sets a field of the row being written. */
    public void setProperty(String name, String value)
    {
        getCurrentRow().set(name, value);
    }

    /** Ends the row being written and adds it to the rows written. */
    public void writeRow()
    {
        rows.add(getCurrentRow());
        current = null;
    }

    /** Ends the writing: a row still open is written. */
    public void close()
    {
        if (current != null) {
            writeRow();
        }
    }

    /** The call the operation answers: which fields of its rows go out. */
    public JavaCallContext getCallContext()
    {
        return new JavaCallContext(this);
    }

    /**
     * Sends an association request made with the parameters. With a step, the request's result row is written
     * and the step is told; without one, the operation writes its own result.
     */
    public void submit(CreateAssociationCommand request, OperationParameters parameters, CloseableStep step) throws MetadataException
    {
        ColumnProperties result = request.execute(this, parameters);
        if (step != null) {
            writeRow(result);
            step.close(result);
        }
    }

    /** Sends a request made with the payload; with a handler, the result row is written and the handler is told. */
    public void send(ReferenceRequest request, java.util.Map<String, String> payload, ActionHandler handler) throws MetadataException
    {
        ColumnProperties result = request.execute(this, payload);
        if (handler != null) {
            writeRow(result);
            handler.handle(result);
        }
    }

    /** Sends the $batch request the properties make (see BatchResultReader) and returns its responses' rows. */
    public ColumnProperties[] executeRequest(BatchResultReader reader, ColumnProperties params) throws MetadataException
    {
        return reader.read(this, params);
    }

    /** Writes a whole row. */
    public void writeRow(ColumnProperties row)
    {
        rows.add(row);
    }

    /** The rows written so far, for the host. */
    public List<ColumnProperties> getRows()
    {
        return rows;
    }
}
