package AltaVia;

public class BinaryAttribute extends BaseNode
{
	private int typeCode;
	private String name;
	private byte[] rawValue;
	private String encodedValue = null;
	private ValueFormatter formatter;

	public BinaryAttribute()
	{
		this("", "", 0);
	}

	public BinaryAttribute(String name, String encodedValue, int typeCode)
	{
		this(name, HeaderUtil.toBytes(encodedValue), typeCode);
		this.encodedValue = encodedValue;
	}

	public BinaryAttribute(String name, byte[] raw, int typeCode)
	{
		this(null, name, raw, typeCode);
	}
	
	public BinaryAttribute(ValueFormatter formatter, String name, byte[] raw, int typeCode)
	{
		this.formatter = formatter;
		this.typeCode = typeCode;
		this.name = name;
		this.rawValue = raw;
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
		return decodeBinary(getRawValue());
	}

	public String getEncodedValue()
	{
		return encodedValue;
	}

	public void setRawValue(byte[] rawValue)
	{
		this.rawValue = rawValue;
		encodedValue = null;
	}
	
	public void setFormatter(ValueFormatter formatter)
	{
		this.formatter = formatter;
	}
	
	private byte[] decodeBinary(byte[] raw)
	{
		byte[] result = raw;
		try
		{
			if (formatter == null || StringUtils.isNullOrEmpty(name) || raw == null || raw.length <= 0)
				return result;
			
			if (formatter.convertsGuids() && name.endsWith("GUID"))
			{
				result = formatter.encode(HeaderUtil.toGuidString(raw));
			}
			else if (formatter.convertsSids() && name.endsWith("Sid") && raw.length >= 8)
			{
				// revision, sub-authority count, 6-byte authority, then 4-byte sub-authorities
				int offset = 0;
				String sidText = "S" + "-" + raw[offset++];
				byte numSubAuthority = raw[offset++];
				sidText += ("-" + HeaderUtil.readBigEndian(raw, offset, 6));
				offset += 6;
				for(int i = 0; i < numSubAuthority; i++)
				{
					sidText += ("-" + HeaderUtil.readLittleEndian(raw, offset, 4));
					offset += 4;
				}
				result = formatter.encode(sidText);
			}
		}
		catch(Exception ex)
		{ /* values that cannot be converted are returned unchanged */ }
		return result;
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public String getEncoding()
	{
		if(formatter != null && formatter.getVersion() >= 3)
		{
			return "UTF8";
		}
		else
		{
			return super.getEncoding();
		}
	}
}
