package AltaVia;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The element text holds one name=value set code per line, and each becomes a SetParameter applied
 * to the visitor.
 */
public class SetCodeElement implements ExecutableStatement
{
  //--- Attributes ---
  static final KeywordAliases SET_DESCRIPTOR = new KeywordAliases("setm","rsb:setm","api:setm","arc:setm");
  private ScriptElement query;
  private String name = null;
 
  //--- Properties ---
  private String code;
  private String namespace;
  private String item;
  
  //--- Constructor ---
  public SetCodeElement(ScriptElement query)
    throws ScriptException
  {
    this.query = query;
    this.name = SET_DESCRIPTOR.resolve(query);    
    // Read all the attributes and set all properties
    String code = this.query.getText();
    String item = null;
    String namespace = null;
    // Only the item and ns attributes are accepted, and any other attribute throws.
    for (Enumeration attributes = this.query.attributes.elements(); attributes.hasMoreElements();) 
    {
      ScriptAttribute attr = (ScriptAttribute)attributes.nextElement();
      String attributeName = attr.getName();
      String attributeValue = attr.getValue();
      if (attributeName.equals("item"))
        item = attributeValue;
      else if (attributeName.equals("ns"))
        namespace = attributeValue;
      else
        throw new ScriptException(
          this.getName(),
          "Unknown attribute \""+attributeName+"\".",
          this.query
        );            
    }    
    // Set field of configuration
    this.setFields(item, code, namespace); 
    return;
  }  
  
  //--- Set functions ---  
  private void setFields(String item, String code, String namespace)
    throws ScriptException
  {
    this.item = item;
    this.code = code;
    this.namespace = namespace;
    return;
  }     
  
  //--- Standard functions ---
  @Override
  public void process(RequestContext visitor)
    throws MetadataException
  { 
    String errorTag = this.query.tagName;
    visitor.enterScope(errorTag);
    visitor.startElement(this);
    // Apply set-codes
    try
    {
      // Errors reach the visitor before being rethrown, and endElement runs on every path.
      applySetCodes(this, visitor);
    }
    catch (MetadataException e)
    {
      visitor.onError(this, e);
      throw e;
    }
    finally
    {
      visitor.endElement(this);  
    }
    return;      
  }
  
  //--- Utilities functions ---
  public static void applySetCodes(SetCodeElement element, RequestContext visitor)
    throws MetadataException
  { 
    // Parse the set-codes
    Vector setParams = parseSetCodes(element);
    // Apply the set-codes
    try
    {
      // Parameters are applied in text order. The first failure stops the loop and is rethrown
      // with the whole code text, while earlier parameters stay applied.
      for (int i=0; i<setParams.size(); i++)
        SetParameter.apply((SetParameter)setParams.get(i), visitor);
    }
    catch (MetadataException e)
    {
      // Wrap the provider error as setcode execution error
      throw new ScriptException(
        element.getName(),
        "Failed to execute set code: \""+element.code+"\". Error: " 
          + StringUtils.getMessage(e),
        element.query
      );
    }
    return;      
  }  
  
  private static Vector parseSetCodes(SetCodeElement element)
    throws MetadataException
  {
    Vector setParams = new Vector();
    // Split the statements into individual statements
    String statementSeparator = "\n";
    // The split is on \n only, so a \r from CRLF text stays on the line until the trim of tag and
    // value removes it.
    String[] codeStatements = StringUtils.split(element.code, statementSeparator);
    // Extract the individual set statements and create corresponding
    // property setting objects
    if (codeStatements != null)
    {    
      for (int i=0; i<codeStatements.length; i++)
      {
        String codeStmt = codeStatements[i];         
        // Skip empty code statements
        if (StringUtils.isNullOrEmpty(codeStmt) == false)
        {
          // Extract tag value
          int equalPos = codeStmt.indexOf('='); 
          // Lines without '=' or starting with '=' throw. A line of only spaces is not empty, so
          // it is not skipped and fails here.
          if (equalPos <=0)
            throw new ScriptException(
              element.getName(),
              "Invalid set code: \""+codeStmt+"\".",
              element.query
            );
          String setTag = codeStmt.substring(0, equalPos).trim(); 
          // The split is at the first '=', so "a = b=c" gives tag "a" and value "b=c".
          String setValue = codeStmt.substring(equalPos+1).trim(); 
          // Check for multi-line special codes
          String multilineMark = "'''";
          // A value opening with ''' spans lines up to the line ending in '''. For example, "x =
          // '''a" followed by "b'''" gives "a\nb". Without a closing mark it takes the rest of the
          // code.
          if (setValue.startsWith(multilineMark))
          {  
            setValue = setValue.substring(multilineMark.length());
            // Set the code as everthing until the next occurence
            // of a multiline mark or the end of the code
            while (!setValue.endsWith(multilineMark) && i<codeStatements.length-1)
            {
              // Appended lines are taken untrimmed, and ++i keeps the outer loop from parsing them
              // again.
              setValue += statementSeparator + codeStatements[++i];
            }
            // Remove trailing multiline mark
            if (setValue.endsWith(multilineMark))
              setValue = setValue.substring(0, setValue.length() - 
                multilineMark.length());
          }
          else if (setValue.startsWith("\""))
          {
            // Remove leading string mark marks
            setValue = setValue.substring(1);
            // Remove trailing string mark marks
            if (setValue.endsWith("\""))
              setValue = setValue.substring(0, setValue.length()-1);
          }
          SetParameter setParam = 
            new SetParameter(
                  element.getName(), 
                  element.item,
                  setTag, 
                  setValue,
                  element.namespace,
                  null
                );
          setParams.add(setParam);
        }
      }
    }
    return setParams;
  }
  
  //--- Get functions ---
  public String getName()
  {
    return this.name;
  }  
}
