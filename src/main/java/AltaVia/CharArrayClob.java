/*
 * Exposes a char array as a read-only JDBC Clob. Reads go straight to the array: getSubString and
 * the ranged getCharacterStream check 1-based positions through checkRange before slicing, while
 * every search or write method throws an SQLException built by ConnectionUtils.
 */
package AltaVia;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class CharArrayClob implements Clob {
  
  //--- Attributes ---
  private char[] chars;

  //--- Constructor ---
  public CharArrayClob(char[] chars)
  {
    // The caller's array is kept by reference, so later changes to it show through every read.
    this.chars = chars;
  }

  //--- Get methods ---
  @Override
  public long length()
    throws SQLException
  {
    return this.chars.length;
  }

  @Override
  public String getSubString(long pos, int length)
    throws SQLException
  {
    // For example, with five chars, pos 2 and length 3 yield array indexes 1 to 3.
    this.checkRange(pos, length);
    // (JDBC positions start with one)
    return new String(this.chars, (int)pos-1, length);
  }

  @Override
  public Reader getCharacterStream()
    throws SQLException
  {
    return new CharArrayReader(this.chars);
  }

  @Override
  public InputStream getAsciiStream()
    throws SQLException {
    String strData = new String(chars);
    try
    {
      // String.getBytes replaces characters outside US-ASCII with '?'; if the encoding call
      // throws, the error is swallowed and null is returned.
      return new ByteArrayInputStream(strData.getBytes("US-ASCII"));
    }
    catch (Exception e)
    {
      // Ignore the error
    }
    return null;
  }

  @Override
  public long position(String pattern, long start)
    throws SQLException
  {
    throw ConnectionUtils.createException("position() is not supported.");
  }

  @Override
  public long position(Clob searchstr, long start)
    throws SQLException
  {
    throw ConnectionUtils.createException("position() is not supported.");
  }

  //--- Set methods ---
  @Override
  public int setString(long pos, String str)
    throws SQLException
  {
    throw ConnectionUtils.createException("setString() is not supported.");
  }

  @Override
  public int setString(long pos, String str, int offset, int len)
    throws SQLException
  {
    throw ConnectionUtils.createException("setString() is not supported.");
  }

  @Override
  public OutputStream setAsciiStream(long pos)
    throws SQLException
  {
    throw ConnectionUtils.createException("setAsciiStream() is not supported.");
  }

  @Override
  public Writer setCharacterStream(long pos)
    throws SQLException
  {
    throw ConnectionUtils.createException("setCharacterStream() is not supported.");
  }

  @Override
  public void truncate(long len)
    throws SQLException
  {
    throw ConnectionUtils.createException("truncate() is not supported.");
  }

  /**
   * Nothing is released, so the array stays readable after free.
   */
  @Override
  public void free()
    throws SQLException
  {
    // Nothing to release
  }

  @Override
  public Reader getCharacterStream(long pos, long length)
    throws SQLException
  {
    this.checkRange(pos, length);

    return new CharArrayReader(this.chars, (int)pos-1, (int)length);
  }
  
  // ---- Utilities functions ---
  private void checkRange(long pos, long length)
    throws SQLException
  {
    // pos is cast to int before one is subtracted, which turns JDBC's 1-based position into an
    // array index.
    int start = (int)pos-1;
    // start may equal the array length, which allows an empty read just past the end: with five
    // chars, pos 6 and length 0 pass both checks.
    if (start < 0 || start > this.chars.length)
      throw ConnectionUtils.createException(Messages.format(
          "{0} out of range: The '{1}' must be between {2} and {3}.",
          "Index", 
          "pos",
          1,
          this.length()
      ));
    // The requested span must end within the array; with five chars, pos 4 and length 3 give 3+3=6
    // and fail.
    if ((start+length) > this.chars.length)
      throw ConnectionUtils.createException(Messages.format(
          "{0} out of range: The '{1}' must be less than {2}.",
          "Length", 
          "length",
          this.chars.length
      ));    
  }
}
