/*
 * Holds a named binary attribute value with a type code, built either from raw bytes or from an
 * encoded string. getDecodedValue passes the raw bytes through decodeBinary, which uses the
 * optional AttributeFormatter to rewrite GUID- and Sid-named values as encoded strings. getCharset
 * also consults the formatter. setRawValue clears the stored encoded string, so it never outlives
 * the bytes it came from.
 */
package AltaVia;

public class BinaryAttribute extends BaseAttribute
{
	private int typeCode;
	private String name;
	private byte[] rawValue;
	private String encodedValue = null;
	private AttributeFormatter formatter;

	public BinaryAttribute()
	{
		// Because the second argument is a String, this goes through the encoded-value
		// constructor, so encodedValue starts as "" and not null.
		this("", "", 0);
	}

	public BinaryAttribute(String name, String encodedValue, int typeCode)
	{
		this(name, HeaderUtil.toBytes(encodedValue), typeCode);
		// This is set after delegation because the byte-array constructors leave encodedValue
		// null.
		this.encodedValue = encodedValue;
	}

	public BinaryAttribute(String name, byte[] rawValue, int typeCode)
	{
		this(null, name, rawValue, typeCode);
	}

	public BinaryAttribute(AttributeFormatter f, String name, byte[] rawValue, int typeCode)
	{
		this.formatter = f;
		this.typeCode = typeCode;
		this.name = name;
		this.rawValue = rawValue;
	}

	public int getTypeCode()
	{
		return typeCode;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getRawValue()
	{
		return rawValue;
	}

	public byte[] getDecodedValue()
	{
		return this.decodeBinary(getRawValue());
	}

	public String getEncodedValue()
	{
		return encodedValue;
	}

	public void setRawValue(byte[] newValue)
	{
		this.rawValue = newValue;
		this.encodedValue = null;
	}

	public void setFormatter(AttributeFormatter f)
	{
		this.formatter = f;
	}

	private byte[] decodeBinary(byte[] bytes)
	{
		byte[] newBytes = bytes;

		try
		{
			/*
			 * Formatter is not specified, use the original value without
			 * conversion.
			 */
			if (this.formatter != null && !StringUtils.isNullOrEmpty(this.name) && bytes != null && bytes.length > 0)
			{
				/*
				 * Deal with GUID specific issue
				 */
				if (this.formatter.convertsGuids() && this.name.endsWith("GUID"))
				{

					// Only the name suffix is checked, and the check is case-sensitive, so a name
					// ending "Guid" is not converted.
					String guidStr = HeaderUtil.toGuidString(bytes);
					newBytes = this.formatter.encode(guidStr);
				}
				else if (this.formatter.convertsSids() && this.name.endsWith("Sid") && bytes.length >= 8)
				{
					// Byte 0 is the revision and byte 1 is the count of 4-byte sub-values. Bytes 2
					// to 7 are read big-endian, and each sub-value after them is read
					// little-endian. For example, leading bytes 1 and 2 give "S-1-" followed by
					// the 6-byte value and two sub-values.
					int pos = 0;
					String sidString = "S" + "-" + bytes[pos++];
					byte numAuthorities = bytes[pos++];

					sidString += "-" + HeaderUtil.readBigEndian(bytes, pos, 6);
					pos += 6;

					for (int i = 0; i < numAuthorities; i++)
					{
						sidString += "-" + HeaderUtil.readLittleEndian(bytes, pos, 4);
						pos += 4;
					}
					newBytes = this.formatter.encode(sidString);
				}

			}
		}
		catch(Exception ex)
		{ /* values that cannot be converted are returned unchanged */ }

		// When nothing is converted, or a read or encode threw, this returns the same array that
		// getRawValue returns.
		return newBytes;
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public String getCharset()
	{
		if (this.formatter != null && this.formatter.getVersion() >= 3)
		{
			return "UTF8";
		}
		return super.getCharset();
	}

}
