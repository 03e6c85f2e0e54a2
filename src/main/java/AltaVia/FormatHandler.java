package AltaVia;

/**
 * Reads the control numbers and names out of the X12 envelope records for the parser's events. Its
 * type is the parser's output mode (2 is XML, see XmlFormatHandler).
 */
class FormatHandler
{
	private final int type;

	public FormatHandler(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	/** ISA13. */
	public String getInterchangeControlNumber(EdiRecord r)
	{
		return controlNumber(r, 12);
	}

	/** GS06. */
	public String getGroupControlNumber(EdiRecord r)
	{
		return controlNumber(r, 5);
	}

	/** The control number of a trailer (SE02, GE02, IEA02). */
	public String getTrailerControlNumber(EdiRecord r)
	{
		return controlNumber(r, 1);
	}

	/** ST01, such as 850. */
	public String getTransactionSetName(EdiRecord r)
	{
		return r.getElementCount() > 0 ? r.getElement(0).getValue() : "";
	}

	/** ST03, the implementation convention reference, or "" when the ST has none. */
	public String getSchemaId(EdiRecord r)
	{
		return r.getElementCount() > 2 ? r.getElement(2).getValue() : "";
	}

	/** The value of an element's text, as the tokenizer keeps it: unchanged here. */
	public String toValue(String text)
	{
		return text;
	}

	private static String controlNumber(EdiRecord r, int i)
	{
		String value = i < r.getElementCount() ? r.getElement(i).getValue().trim() : "";
		if (value.length() == 0)
			throw new ProtocolException(1011, r.getTag() + " Control Number is missing.");
		return value;
	}
}
