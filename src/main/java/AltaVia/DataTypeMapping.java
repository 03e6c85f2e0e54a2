/*
 * Describes one database column and maps its SQL type name to a type name through a shared lookup
 * table that is filled on first use. getJavaType upper-cases sqlType, looks it up in that table,
 * and throws for any name the table lacks. clone copies every field into a new instance.
 */
package AltaVia;

import java.util.Hashtable;

/**
 * Holds the data type mapping for the database type.
 */
public class DataTypeMapping implements ValueObject { 

	public  String columnName = "";
	public  String catalogName = "";
	public  String defaultValue = null;
	public  String sqlType = "";
	public  String comment = "";
	public  boolean nullable = true;
	public  boolean autoIncrement = false;
	public  boolean primaryKey = false;
	public  String remarks = "";	
	public  String precision = null;
	public  String scale = null;
	
	/**
	 * Gets the type name mapped from the SQL type.
	 * @return the mapped type name.
	 * @throws Exception if the SQL type is not known.
	 */
	public String getJavaType() throws Exception
	{
		return mapSqlType(this.sqlType);
	}
	
    /**
     * Shared by all instances; it is filled once, on first use, and only read after that.
     */
    private static final Hashtable<String, String> typeMap = new Hashtable<String, String>();
    
	private static Hashtable<String, String> getTypeMap()
	{
		// Locking the map while it is checked and filled means only one thread fills it, and any
		// other caller waits until every entry is present.
		synchronized (typeMap)
		{
			if (typeMap.size() == 0) {
				typeMap.put("BIT", "bool");
				typeMap.put("TINYINT", "int"); //byte 
				typeMap.put("SMALLINT", "int"); //int16
				typeMap.put("INT", "int");
				typeMap.put("INTEGER", "int");
				typeMap.put("DOUBLE", "double");
				typeMap.put("BIGINT", "long");
				typeMap.put("FLOAT", "double");
				typeMap.put("DECIMAL", "decimal");
				typeMap.put("NUMERIC", "double");

				typeMap.put("DATE", "datetime");
				typeMap.put("TIME", "datetime");
				typeMap.put("TIMESTAMP", "datetime");
			    typeMap.put("DATETIME", "datetime");
				
			    typeMap.put("VARCHAR", "string");
				typeMap.put("TEXT", "string");
				typeMap.put("NVARCHAR", "string");
				typeMap.put("LONGTEXT", "string");
				typeMap.put("CHAR", "string");
				typeMap.put("UUID", "string");

                typeMap.put("BINARY", "binary");
                typeMap.put("VARBINARY", "varbinary");
			}
					
		}
		
		return typeMap;
	}
    
    private static String mapSqlType(String sqlType) throws Exception
    {
    	// Keys are all upper case, so matching ignores the input's case: 'varchar' becomes
    	// 'VARCHAR' and maps to 'string'. The default empty sqlType is not a key, so getJavaType
    	// throws for it, and a null sqlType throws NullPointerException here.
    	String itemName = sqlType.toUpperCase(); 
    	if (getTypeMap().containsKey(itemName))
		{
    		return getTypeMap().get(itemName);
		}
    	else
    	{
    		throw ExceptionFactory.create("The value [{0}] is not valid as a data type.", itemName );
    	}	
    }
    
    @Override
    public Object clone() {
    	// Every field is a String or a primitive, so copying the references gives a copy that
    	// changes to the original cannot reach.
    	DataTypeMapping dt = new DataTypeMapping();
    	dt.columnName = this.columnName;
    	dt.catalogName = this.catalogName;
    	dt.defaultValue = this.defaultValue;
    	dt.sqlType = this.sqlType;
    	dt.comment = this.comment;
    	dt.nullable = this.nullable;
    	dt.autoIncrement = this.autoIncrement;
    	dt.primaryKey = this.primaryKey;
		dt.remarks = this.remarks;	
		dt.precision = this.precision;	
		dt.scale = this.scale;
    	return dt;
    }
}
