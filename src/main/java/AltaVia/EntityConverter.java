/*
 * Converts the expressions of a parsed query into a table of PropertyInfo entries checked against
 * a table schema. buildProperties reads each expression's value and enforces the schema's null
 * rule. It then sends each property through addProperty, which files it under its key or nests it
 * under parent entries when its type and key describe a collection or a dotted path. Key-field
 * values are collected in expression order, with a name-to-index map, and handed to the callback,
 * if any, after the loop. Builder picks the subclass when a handler is set, and close makes the
 * instance unusable.
 */
package AltaVia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class EntityConverter
{
   protected TableSchema tableSchema;
   protected Locale locale;
   protected Hashtable<String, ColumnInfo> metadataMap;
   protected boolean ignoreUnknown;
   protected QueryKind operation;
   protected QueryText query;
   protected boolean etagEnabled;
   protected boolean closed = false;
   protected Callback callback;
   private   boolean keepNulls;
   private ScratchBuffer scratch = new ScratchBuffer(1368);

   /**
    * builder.query must be non-null, since the operation kind is read from it here.
    */
   protected EntityConverter(Builder builder)
   {
      this.ignoreUnknown = builder.ignoreUnknown;
      this.operation = builder.query.getKind();
      this.tableSchema = builder.tableSchema;
      this.locale = builder.locale;
      this.metadataMap = builder.metadataMap;
      this.etagEnabled = builder.etagEnabled;
      this.query = builder.query;
      this.callback = builder.callback;
      this.keepNulls = builder.keepNulls;
   }

   public void buildProperties(Hashtable<String, PropertyInfo> properties)
         throws MetadataException
   {
      // Fails fast after close, because close nulls the schema and query that the loop
      // dereferences.
      checkNotClosed();
      // metadata maps each key-field name to its index in entries; for key fields Id then Code it
      // holds {Id=0, Code=1}.
      HashMap metadata = new HashMap();
      Vector entries = new Vector();
      for (Expression expr: query.getExpressions().items())
      {
          if (tableSchema.hasColumn(expr.getName()))
          {
              ColumnInfo column = tableSchema.getColumn(expr.getName());
              ValueNode node    = expr.getNode().getValue();
              String value = readValue(expr, node);
              // A missing other:truenullable property counts as true, so a column accepts an empty
              // value unless that property parses as false.
              if (StringUtils.isNullOrEmpty(value)
                 && !StringUtils.parseBoolean(column.getProperty("other:truenullable"), true))
              {
                 throw ExceptionFactory.create(ErrorBuilder.builder(
                       "The column '{0}' can not be null or empty for the '{1}' operation!",
                       column.getName(), Checks.getStatementName(operation))
                       .setCode(393220)
                       .setCategory(ErrorCategory.SQL)
                       .build()
                 );
              }

              PropertyInfo property = new PropertyInfo(column);
              // Only plain columns take the value read above; computed columns or columns with a
              // default go through resolveValue, which re-reads the value and may drop it.
              if (!property.computed && StringUtils.isNullOrEmpty(property.defaultValue))
              {
                 property.value = value;
                 // Key values are recorded only on this path, so computed or defaulted key columns
                 // never reach the callback's entries.
                 if (property.keyField)
                 {
                     entries.add(property.value);
                     metadata.put(property.name, entries.size() -1);
                 }
                 addProperty(property, properties);
              } else {
                 resolveValue(property, expr, properties);
              }
          } else if (ignoreUnknown)
          {
            // Expressions naming no schema column keep a type derived from the value node's own
            // type name rather than from the schema.
            ValueNode node  = expr.getNode().getValue();
            String value    = readValue(expr, node);
            PropertyInfo property = new PropertyInfo();
            property.name = expr.getName();
            property.value = value;
            property.rawType = node.getTypeName();
            property.typeName = EdmTypeUtils.toEdmTypeName(EdmTypeUtils.fromTypeName(property.rawType, false), 0);
            addProperty(property, properties);

          } else {
             // properties may already hold entries added for earlier expressions when this is
             // thrown.
             throw ExceptionFactory.create(
               ErrorBuilder.builder("The column [{0}] does not exist", expr.getName())
               .setCategory(ErrorCategory.SQL)
               .setCode(393220)
               .build()
             );
          }
      }
      PropertyInfo.named(properties);
      // Dispatch happens after the loop, so the callback sees the complete key list or, if an
      // expression failed, nothing.
      dispatchResults(metadata, entries);
   }

   /**
    * Without a callback the collected keys are discarded; otherwise a fresh record carries the
    * flag, the name-to-index map and the ordered values to onResult.
    */
   protected void dispatchResults(HashMap metadata, Vector entries)
           throws MetadataException
   {
      if (callback != null)
      {
         ColumnProperties cp = new ODataEntity().createRecord();
         cp.setFlag(true);
         cp.setMetadata(metadata);
         cp.setEntries(entries);
         callback.onResult(cp);
      }
   }

   protected void resolveValue(PropertyInfo property, Expression expr,
         Hashtable<String, PropertyInfo> properties)
         throws MetadataException
   {
      // Always goes through asString, even when the raw value is a byte stream that readValue
      // would read whole.
      String value = expr.isNull() ? null : expr.getNode().getValue().asString("", locale);
      // Empty values are dropped unless keepNulls is set, in which case null or empty values are
      // stored too.
      if (!StringUtils.isNullOrEmpty(value) || keepNulls)
      {
          property.value = value;
          addProperty(property, properties);
      }
   }

   /**
    * Chooses by type name: a #Collection(...) wrapper, a non-Edm type with a dotted key (nested
    * path), a prefixed type, or a plain put. A put under an existing key replaces the earlier
    * entry.
    */
   protected void addProperty(PropertyInfo property, Hashtable<String, PropertyInfo> properties)
         throws MetadataException
   {
      // An empty key falls back to the name and the method restarts, so the checks below run with
      // the name as key.
      if (StringUtils.isNullOrEmpty(property.key))
      {
         property.key = property.name;
         addProperty(property, properties);
         return;
      } else
      if (isIgnoredProperty(property)) {
         return;
      }

      if (property.typeName.indexOf("#Collection(") == 0)
      {
          property.collection = true;
          // The 12-character '#Collection(' prefix and the last character are cut off;
          // '#Collection(Edm.String)' becomes 'Edm.String'.
          property.typeName   = property.typeName.
              substring(12, property.typeName.length() -1);

          String[] types = StringUtils.split(property.typeName, true, '|');
          // A union such as 'NS.Address|Edm.String' goes back through addProperty without the
          // wrapper, where a non-Edm first type and a dotted key send it to the nesting branch; a
          // single type is stored as is, still marked as a collection.
          if (types.length != 1)
          {
              addProperty(property, properties);
          } else {
              properties.put(property.key, property);
          }
      } else
      if (
           property.typeName.indexOf("Edm.") != 0
        && property.key.indexOf('.') > 0
        )
      {
          // resolving complex types
          String[] types = StringUtils.split(property.typeName, true, '|');
          String[] names = StringUtils.split(property.key, true, '.');
          PropertyInfo prop = null;
          // Key segments pair with types by position; for key 'addr.city' and type
          // 'NS.Address|Edm.String', count is 2, 'addr' becomes or reuses a parent of type
          // NS.Address and 'city' is stored as its child. Segments or types beyond count are
          // ignored.
          int count = types.length < names.length
                    ? types.length
                    : names.length;

          int j = 0;
          // All segments but the last walk or create parent entries: the first in the top-level
          // table, later ones in the current parent's children.
          for (; j < count - 1; j++)
          {
              String name = names[j];
              // An existing top-level entry is reused as is, keeping its type and children.
              if (prop == null && properties.containsKey(name))
              {
                  prop = properties.get(name);
                  continue;
              }
              else if(prop == null)
              {
                  prop = new PropertyInfo();
                  prop.key = name;
                  prop.typeName = types[j];
                  prop.children = new Hashtable<String, PropertyInfo>();
                  properties.put(prop.key, prop);
              } else
              if (prop.children.containsKey(name))
              {
                  prop = prop.children.get(name);
              } else {
                  PropertyInfo p = new PropertyInfo();
                  p.key = name;
                  p.typeName = types[j];
                  p.children = new Hashtable<String, PropertyInfo>();
                  prop.children.put(p.key, p);
                  prop = p;
              }
          }

          if (prop != null)
          {
             // After the loop j equals count - 1, so the leaf takes the last paired type and key
             // segment.
             String type = types[j];
             int eidx = 0;

             // A leading 'Collection(' (11 characters) and a closing parenthesis, when present,
             // are removed and the property marked as a collection; 'Collection(Edm.Int32)'
             // becomes 'Edm.Int32'.
             if (type.indexOf("Collection(") == 0)
             {
                 type = type.substring(
                         11,
                         type.endsWith(")") ? type.length() - 1 : type.length());
                 property.collection = true;
             }

             property.key = names[j];
             // Anything before the first 'Edm.' is trimmed; 'NS.Edm.String' becomes 'Edm.String'.
             if ((eidx = type.indexOf("Edm.")) > -1)
             {
                 type = type.substring(eidx);
             }
             property.typeName = type;
             // The leaf goes only into its parent's children, not the top-level table, keyed by
             // the last segment alone.
             prop.children.put(property.key, property);
          }
      } else
      if (property.prefixed)
      {
          // Prefixed types keep only the part before '.Edm.'; 'NS.Type.Edm.String' becomes
          // 'NS.Type'.
          property.typeName = property.typeName.substring(0, property.typeName.indexOf(".Edm."));
          properties.put(property.key, property);
      } else
      {
        properties.put(property.key, property);
      }
   }

   /**
    * Keys starting with 'CData.' are always skipped; a key equal to 'etag', ignoring case, is
    * skipped only when etagEnabled is set.
    */
   protected boolean isIgnoredProperty(PropertyInfo property) {
      if (StringUtils.startsWith(property.key, "CData.", true))
      {
         return true;
      }  else
      if (StringUtils.equalsIgnoreCase( property.key, "etag")
              && etagEnabled)
      {
          return true;
      }
      return false;
    }

   protected String readValue(Expression expr, ValueNode node)
              throws MetadataException
   {
      String value = null;
      scratch.reset();
      // A byte-array stream is read in full as text even when expr.isNull() is true; any other raw
      // value yields null for a null expression, else the node's locale-dependent string.
      if (node.getRawValue() instanceof ByteArrayInputStream)
      {
         ByteArrayInputStream bas = (ByteArrayInputStream)node.getRawValue();
         try
         {
            value = StringUtils.readAll(bas);
         }catch(IOException ie)
         {
            // The IOException is wrapped so callers only handle MetadataException.
            throw new MetadataException("", StringUtils.getMessage(ie), ie);
         }
      } else
      {
          value = expr.isNull()
                ? null
                : node.asString("", locale);
      }
      return value;
   }

   public void checkNotClosed()
   {
      if (closed)
         throw new RuntimeException("This instance is closed and can not be reused!");
   }

   /**
    * Clearing references and setting closed makes any later buildProperties call throw; calling
    * close again is harmless.
    */
   public void close()
   {
      this.tableSchema = null;
      this.callback = null;
      this.locale = null;
      this.metadataMap = null;
      this.operation = QueryKind.UNKNOWN;
      this.query = null;

      this.closed = true;
   }

   /**
    * query and ignoreUnknown are fixed at construction; the rest are optional chained setters.
    * strict, handler and processor are not read by EntityConverter's constructor and are exposed
    * through getters.
    */
   public static final class Builder
   {
      private TableSchema tableSchema;
      private final QueryText query;
      private final boolean ignoreUnknown;
      private Locale locale;
      private Hashtable<String, ColumnInfo> metadataMap;
      private boolean etagEnabled;
      private boolean strict = false;
      private Reader handler;
      private RowProcessor processor;
      private Callback callback;
      private boolean keepNulls;

      public Builder(QueryText query, boolean ignoreUnknown)
      {
         this.query = query;
         this.ignoreUnknown = ignoreUnknown;
      }

      public Builder setTableSchema(TableSchema tableSchema)
      {
         this.tableSchema = tableSchema;
         return this;
      }

      public Builder setLocale(Locale locale)
      {
         this.locale = locale;
         return this;
      }

      public Builder setStrict(boolean strict)
      {
         this.strict = strict;
         return this;
      }

      public Builder setCallback(Callback cb)
      {
         this.callback = cb;
         return this;
      }

      public Builder setHandler(Reader handler)
      {
         this.handler = handler;
         return this;
      }

      public Builder setProcessor(RowProcessor processor)
      {
         this.processor = processor;
         return this;
      }

      public Builder setKeepNulls(boolean keepNulls)
      {
         this.keepNulls = keepNulls; return this;
      }

      public Reader getHandler()
      {
         return handler;
      }

      public RowProcessor getProcessor()
      {
         return processor;
      }

      public boolean isStrict() {
         return strict;
      }

      public EntityConverter build()
      {
         // Setting a handler switches the result to ProcessingEntityConverter.
         if (handler != null) {
            return new ProcessingEntityConverter(this);
         } else {
            return new EntityConverter(this);
         }
      }
   }
}
