/*
 * Renders OData entities as Atom XML by setting values in an XmlPathWriter, addressed by
 * slash-separated paths with @attribute and [index] steps. Every overridden hook writes into the
 * same document: properties go under content/m:properties with d:-prefixed names, and relations
 * become link elements numbered by linkIndex. Related entities are written inline beneath the
 * current link's m:inline/feed. toString returns the XML built so far, flush starts a new empty
 * document and close drops it.
 */
package AltaVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ODataAtomWriter extends BaseEntityWriter {

    protected XmlPathWriter xmlWriter;
    /**
     * Shared link counter that starts at -1 so that the first link gets index 0; flush does not
     * reset it.
     */
    private int linkIndex = -1;

    protected ODataAtomWriter(Builder builder) {
        super(builder);
        xmlWriter = new XmlPathWriter();
        xmlWriter.setPretty(false);
    }

    @Override
    protected void writeNested(PropertyInfo referenceProperty, AbstractJsonOptions options,
                               String path, Hashtable<String, PropertyGroup> relations)
            throws MetadataException {
        // Writes an empty element carrying the parent's type, then each child renamed to
        // "parent/d:child" so that it nests under that element; child names are changed in place.
        Enumeration e = referenceProperty.children.keys();
        PropertyInfo property = new PropertyInfo();
        property.name = referenceProperty.name;
        property.type = referenceProperty.type;
        property.typeDetails = referenceProperty.typeDetails;
        property.value = "";
        this.writeValue(path, property);
        while (e.hasMoreElements() == true) {
            String key = (String) e.nextElement();
            property = referenceProperty.children.get(key);
            property.name = referenceProperty.name + "/d:" + property.name;
            this.writeProperty(null, property, options, path, relations);
        }
    }

    @Override
    protected void writeArray(String path, String[] arrayValues,
                              PropertyInfo property)
            throws MetadataException {
        /* mark the property as a collection */
        property.type = "Collection(" + property.type + ")";
        // A type of Edm.String becomes Collection(Edm.String), and each element is written as
        // d:Name/d:element[i].
        property.value = "";
        this.writeValue(path, property);
        for (int i = 0; i < arrayValues.length; i++) {
            xmlWriter.set("entry/content/m:properties/d:"
                    + property.name + "/d:element[" + i + "]",
                    this.formatPropertyValue(this.metadata,
                            property.type, arrayValues[i]));
        }
    }

    /**
     * Writes the Atom namespace declarations, the category and the
     * content type of the entry at the given path.
     *
     * @param path      The path of the entry element.
     * @param namespace Not used by the Atom format.
     * @param value     The category term.
     */
    @Override
    public void writeTypedValue(String path, String namespace, String value)
            throws MetadataException {
        // Version 4 and later adds /data to the d: namespace URI; earlier versions use the
        // namespace unchanged.
        xmlWriter.set(path + "@xmlns:d", this.version < 4 ? this.namespace : this.namespace + "/data");
        xmlWriter.set(path + "@xmlns:m", this.namespace + "/metadata");
        xmlWriter.set(path + "@xmlns", "http://www.w3.org/2005/Atom");
        xmlWriter.set(path + "/category@scheme",
                this.namespace + "/scheme");
        xmlWriter.set(path + "/category@term", value);
        xmlWriter.set(path + "/content@type", "application/xml");
    }

    @Override
    public void writeValue(String path, PropertyInfo property)
            throws MetadataException {
        path += "/content/m:properties/d:" + property.name;
        // A null value is written as m:null="true" with no m:type.
        if (property.value == null) {
            xmlWriter.set(path + "@m:null", "true");
        } else {
            xmlWriter.set(path, this.formatPropertyValue(this.metadata,
                    property.type, property.value));
            // In version 4 and later collection types get a '#' prefix, as in
            // #Collection(Edm.String); this also changes property.type for later use.
            if (this.version >= 4)
                if (property.type.startsWith("Collection") == true)
                    property.type = "#" + property.type;
            xmlWriter.set(path + "@m:type", property.type);
        }
    }

    @Override
    public void writeLink(String path, PropertyInfo property)
            throws MetadataException {
        // The property name is added to the path through writeKeyValue, and the value becomes that
        // element's text.
        path = writeKeyValue(path, property.name);
        xmlWriter.set(path, property.value);
    }

    @Override
    protected void writeRelationList(Vector<String> keys, boolean isCollection,
                                     String fieldName, String entityUri) throws MetadataException {
        for (String key : keys) {
            // Each key gets its own link with a newly incremented index.
            writeRelatedLink(entityUri + "/link[" + (++linkIndex) + "]",
                    fieldName, key, isCollection);
        }
    }

    private void writeRelatedLink(String path, String aggregateName,
                                  String key, boolean isCollection) throws MetadataException {
        String name = namespace + "/related/" + aggregateName;
        xmlWriter.set(path + "@rel", name);
        xmlWriter.set(path + "@type",
                "application/atom+xml;type=" + ((isCollection == true) ? "feed" : "entry"));
        // href is written only for a non-empty key; writeRelatedEntity passes null, so its links
        // carry no href.
        if (StringUtils.isNullOrEmpty(key) == false)
            xmlWriter.set(path + "@href", key);
        xmlWriter.set(path + "@title", aggregateName);
    }


    @Override
    protected void writeRelatedEntity(int i, String uri, boolean isCollection, TableInfo tableInfo,
                                      TableSchema info, Hashtable<String, PropertyInfo> values)
            throws MetadataException {

        String path;
        // The namespace and name come from the table's attributes, falling back to the schema's
        // first property.
        String namespace = StringUtils.defaultIfEmpty(tableInfo.getAttribute("other:schemanamespace"),
                info.getProperty(0, "other:schemanamespace"));
        String name = StringUtils.defaultIfEmpty(tableInfo.getAttribute("other:entityname"),
                info.getProperty(0, "other:entityname"));
        // Only the first related entity opens a new link, titled with the text after the last "d:"
        // in uri; later entities reuse the current linkIndex, so all of them land in that link's
        // inline feed.
        if (i == 0)
            writeRelatedLink("entry/link[" + (++linkIndex) + "]",
                    uri.substring(
                            (uri.lastIndexOf("d:") + 2)),
                    null, isCollection);
        // For uri "a/d:Orders" the entity goes under m:inline/feed/a, with [i] appended when it
        // belongs to a collection.
        path = "entry/link[" + linkIndex + "]/m:inline/feed/" +
                uri.substring(0, uri.lastIndexOf("/"));
        if (isCollection)
            path += "[" + i + "]";
        writeEntity(values, name, namespace, path);

    }

    @Override
    public String writeKeyValue(String path, String name) {
        // A path ending in a prefix such as "d:" takes the name directly, giving d:Name; otherwise
        // "/d:Name" is appended.
        if (path.endsWith(":") == true) {
            path += name;
        } else {
            path += "/d:" + name;
        }
        return (path);
    }

    @Override
    public String getEntitySetName() {
        // Falls back to "entry" when no base URL is set.
        if (StringUtils.isNullOrEmpty(baseUrl) == false)
            return baseUrl;
        return "entry";
    }

    @Override
    public void flush() {
        xmlWriter = new XmlPathWriter();
        xmlWriter.setPretty(false);
    }

    @Override
    protected void close() {
        super.close();
        xmlWriter = null;
    }

    @Override
    public String toString() {
        // A closed writer renders as an empty string.
        if (this.closed == true) {
            return ("");
        }
        return xmlWriter.toString();
    }
}
