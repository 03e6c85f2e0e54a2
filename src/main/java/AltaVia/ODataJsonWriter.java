package AltaVia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The JSON twin of ODataAtomWriter: writes entities by paths into a JSON document, "/json" being the document
 * and "/json/Targets[0]/name" the member name of the first element of its array Targets. The entity's type goes
 * in as "@odata.type", values typed as the options say (isValid: quoted, else a bare number or boolean),
 * navigations as "name@odata.bind" (an array for a collection).
 */
public class ODataJsonWriter extends BaseEntityWriter {

    private Map<String, Object> document = new LinkedHashMap<String, Object>();

    protected ODataJsonWriter(Builder builder) {
        super(builder);
    }

    @Override
    public void writeTypedValue(String entityUri, String fieldName, String value) throws MetadataException {
        set(entityUri + "/@" + fieldName, value);
    }

    @Override
    public void writeValue(String entityUri, PropertyInfo prop) throws MetadataException {
        set(entityUri + "/" + prop.name, toJson(prop.type, prop.value));
    }

    @Override
    public void writeLink(String entityUri, PropertyInfo prop) throws MetadataException {
        set(writeKeyValue(entityUri, prop.name), prop.value);
    }

    @Override
    public String writeKeyValue(String entityUri, String fieldName) {
        return entityUri + "/" + fieldName;
    }

    @Override
    protected void writeArray(String entityUri, String[] items, PropertyInfo prop) throws MetadataException {
        List<Object> values = new ArrayList<Object>();
        for (String item : items)
            values.add(toJson(prop.type, item));
        set(entityUri + "/" + prop.name, values);
    }

    @Override
    protected void writeNested(PropertyInfo prop, AbstractJsonOptions metadata, String entityUri,
            Hashtable<String, PropertyGroup> relations) throws MetadataException {
        for (PropertyInfo child : prop.children.values())
            writeProperty(null, child, metadata, entityUri + "/" + prop.name, relations);
    }

    @Override
    protected void writeRelationList(Vector<String> bindRefs, boolean isCollection, String theirFieldName, String entityUri)
            throws MetadataException {
        if (isCollection || !bindRefs.isEmpty())
            set(entityUri + "/" + theirFieldName + "@odata.bind", isCollection ? new ArrayList<Object>(bindRefs) : bindRefs.get(0));
    }

    @Override
    public void flush() {
        document = new LinkedHashMap<String, Object>();
    }

    @Override
    public String getEntitySetName() {
        return StringUtils.isNullOrEmpty(baseUrl) ? "/json" : baseUrl;
    }

    @Override
    protected void close() {
        super.close();
        document = null;
    }

    @Override
    public String toString() {
        return closed ? "" : JsonWriter.write(document.containsKey("json") ? document.get("json") : new LinkedHashMap<String, Object>());
    }

    /** The value as JSON: text the options quote, else a bare number or boolean; an empty such value is null. */
    private Object toJson(String type, String value) throws MetadataException {
        String text = formatPropertyValue(metadata, type, value);
        if (text == null || metadata.isValid(type, text))
            return text;
        if (text.trim().isEmpty())
            return null;
        if (text.equals("true") || text.equals("false"))
            return Boolean.valueOf(text);
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException notNumber) {
            return text;
        }
    }

    /** Sets the member or array element at the path, making the objects and arrays on the way. */
    @SuppressWarnings("unchecked")
    private void set(String path, Object value) {
        Object node = document;
        String[] steps = path.replaceFirst("^/", "").split("/");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            int open = step.endsWith("]") ? step.lastIndexOf('[') : -1;
            String name = open < 0 ? step : step.substring(0, open);
            Map<String, Object> object = (Map<String, Object>) node;
            boolean last = i == steps.length - 1;
            if (open < 0) {
                if (last)
                    object.put(name, value);
                else
                    node = object.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
                continue;
            }
            List<Object> array = (List<Object>) object.computeIfAbsent(name, k -> new ArrayList<Object>());
            int index = Integer.parseInt(step.substring(open + 1, step.length() - 1));
            while (array.size() <= index)
                array.add(last ? null : new LinkedHashMap<String, Object>());
            if (last)
                array.set(index, value);
            node = array.get(index);
        }
    }
}
