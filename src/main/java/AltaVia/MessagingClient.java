/*
 * Sends one ebMS 3 user message and reads the partner's answer. sendFiles builds the SOAP envelope
 * from the settings map, the two party lists and the attachment list, wraps it with the
 * attachments into a multipart/related body, and posts it through sendRequest. The answer then
 * passes through a fixed chain: loadResponseHeaders stores the header text, parseResponseHeaders
 * fills responseHeaders, parseResponseBody uses that map's Content-Type to pick out soapPart, and
 * processResponse walks soapPart. The steps share these fields, so they must run in this order.
 * Subclasses can replace any protected step or override the empty hooks to receive results.
 */
package AltaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The messaging core of the AS4 client. sendFiles() posts an ebMS 3 user message to URL: a SOAP 1.2 envelope that
 * names the parties (From, To), the collaboration (AgreementRef, Service, Action, ConversationId) and the attachments,
 * sent with the attachments as one MIME multipart/related body (Basic authentication when AuthScheme is 0 and a User
 * is set). The answer, or a saved one (header text and body stream), is parsed into its headers, its MIME parts and
 * the ebMS message units of its SOAP part: each goes to the on* hooks (onFlags, onMessageInfo, onParameter and
 * onParameters have no source here).
 */
public class MessagingClient
{
	/**
	 * These namespaces are used to write the envelope and to find elements by namespace in
	 * processResponse. DSIG matches the digest references that receipts carry.
	 */
	static final String EBMS = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	protected ClientResponse response;
	protected InputStream responseStream;
	private final String name;
	/**
	 * The map is case-insensitive, so config("url") finds "URL". config only loops over existing
	 * keys, so only the five keys the constructor puts here can be read or set.
	 */
	private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final MessageParties from = new MessageParties(true);
	private final MessageParties to = new MessageParties(false);
	/**
	 * Each entry is {contentId, contentType, data} in that order; sendFiles casts the entries by
	 * index.
	 */
	private final List<Object[]> attachments = new ArrayList<Object[]>();
	private int authScheme;
	private String user = "";
	private String password = "";
	private String messageId = "";
	private String responseHeaderText = "";
	private byte[] soapPart = {};
	/**
	 * Pre-incremented in sendFiles, so the first request gets id 1.
	 */
	private int requests;

	/** A client named name (it marks the message ids); owner and inetObject are the component's and need nothing here. */
	public MessagingClient(String name, Object owner, Object inetObject)
	{
		this.name = name;
		// Every key must be present because sendFiles calls settings.get(key).length() on each
		// collaboration key. AgreementRef starts empty, so it is left out of the envelope until it
		// is set.
		settings.put("URL", "");
		settings.put("AgreementRef", "");
		settings.put("Service", EBMS + "service");
		settings.put("Action", EBMS + "test");
		settings.put("ConversationId", "1");
	}

	public int getAuthScheme() { return authScheme; }
	public void setAuthScheme(int authScheme) { this.authScheme = authScheme; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	/** The sending party: add its party ids (id, type). */
	public MessageParties getFrom() { return from; }
	public MessageParties getTo() { return to; }
	/** The id of the last message sent. */
	public String getMessageId() { return messageId; }

	public void addAttachment(String contentId, String contentType, byte[] data)
	{
		attachments.add(new Object[] {contentId, contentType, data});
	}

	/** Reads ("Name") or sets ("Name=Value") a setting. */
	public String config(String setting) throws JoseException
	{
		return config(new PropertyRequest(setting));
	}

	/** The message settings: URL, AgreementRef, Service, Action, ConversationId. */
	protected String config(PropertyRequest prop) throws JoseException
	{
		for (String key : settings.keySet())
			if (prop.is(key))
			{
				// A query returns the current value; a set stores the new value and returns "".
				if (prop.isQuery()) return settings.get(key);
				settings.put(key, prop.getString());
				return "";
			}
		throw new JoseException(201, "Unknown setting.");
	}

	/** Posts the user message with its attachments to URL and parses the answer: the partner's receipt, or its error. */
	public void sendFiles() throws JoseException
	{
		// A fresh id is made for each send, a random UUID followed by "@" and the client name.
		// getMessageId returns it afterwards.
		messageId = UUID.randomUUID() + "@" + name;
		// Truncating to milliseconds makes the ISO-8601 instant carry at most three fraction
		// digits.
		StringBuilder soap = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S12:Envelope xmlns:S12=\"" + SOAP
			+ "\" xmlns:eb=\"" + EBMS + "\"><S12:Header><eb:Messaging S12:mustUnderstand=\"true\"><eb:UserMessage><eb:MessageInfo><eb:Timestamp>"
			+ Instant.now().truncatedTo(ChronoUnit.MILLIS) + "</eb:Timestamp><eb:MessageId>" + esc(messageId) + "</eb:MessageId></eb:MessageInfo><eb:PartyInfo>");
		party(soap, "From", from);
		party(soap, "To", to);
		soap.append("</eb:PartyInfo><eb:CollaborationInfo>");
		// The array fixes the element order inside CollaborationInfo, and empty settings are
		// skipped.
		for (String key : new String[] {"AgreementRef", "Service", "Action", "ConversationId"})
			if (settings.get(key).length() > 0)
				soap.append("<eb:").append(key).append('>').append(esc(settings.get(key))).append("</eb:").append(key).append('>');
		soap.append("</eb:CollaborationInfo><eb:PayloadInfo>");
		for (Object[] a : attachments)
			soap.append("<eb:PartInfo href=\"cid:").append(esc((String) a[0])).append("\"/>");
		soap.append("</eb:PayloadInfo></eb:UserMessage></eb:Messaging></S12:Header><S12:Body/></S12:Envelope>");

		String boundary = "MIMEBoundary_" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The SOAP part goes first with id "root@" plus the name. The start parameter names it as
		// "<root@name>", which matches the bracketed Content-ID that writePart writes.
		writePart(body, boundary, "application/soap+xml; charset=UTF-8", "root@" + name, soap.toString().getBytes(StandardCharsets.UTF_8));
		for (Object[] a : attachments)
			writePart(body, boundary, (String) a[1], (String) a[0], (byte[]) a[2]);
		// The closing delimiter "--boundary--" ends the multipart body.
		body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		RequestProperties props = new RequestProperties(settings.get("URL"));
		props.headers.put("Content-Type", "multipart/related; type=\"application/soap+xml\"; boundary=\"" + boundary + "\"; start=\"<root@" + name + ">\"");
		// Only scheme 0 with a non-empty user sends credentials. For example, user "a" with
		// password "b" sends Base64 of "a:b".
		if (authScheme == 0 && user.length() > 0)
			props.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));

		// The status is checked only after parsing, so the hooks receive a partner's error answer
		// before the exception is thrown.
		ClientResponse answer = sendRequest(new RequestMessage(body.toByteArray()), props, ++requests, 0);
		loadResponseHeaders(answer.headers);
		responseStream = new ByteArrayInputStream(answer.body);
		parseResponseHeaders();
		parseResponseBody();
		processResponse(getResponseData());
		if (answer.status >= 400)
			throw new JoseException(answer.status, "The partner answered with HTTP status " + answer.status + ".");
	}

	/** Posts the message; requestId counts this client's requests, passId the tries of one request (0 first). */
	protected ClientResponse sendRequest(RequestMessage requestMessage, RequestProperties requestProps, int requestId, int passId)
	{
		try
		{
			// I/O failures are wrapped in JoseException; HTTP error statuses come back as an
			// ordinary ClientResponse.
			HttpURLConnection c = (HttpURLConnection) new URL(requestProps.url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			for (Map.Entry<String, String> h : requestProps.headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
			try (OutputStream out = c.getOutputStream())
			{
				out.write(requestMessage.body);
			}
			int status = c.getResponseCode();
			StringBuilder headers = new StringBuilder();
			// Index 0 is skipped because HttpURLConnection gives the status line there with a null
			// key. The loop stops at the first null key.
			for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
				headers.append(c.getHeaderFieldKey(i)).append(": ").append(c.getHeaderField(i)).append("\r\n");
			// For status 400 and above the body comes from the error stream, which can be null;
			// that case becomes an empty body.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			return new ClientResponse(status, headers.toString(), in == null ? new byte[0] : in.readAllBytes());
		}
		catch (IOException ex)
		{
			throw new JoseException(ex);
		}
	}

	/** One header line, without its line end ("" at the blank line or the end of the stream). */
	protected String readHeaderLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads bytes up to '\n' and drops each '\r', so CRLF and LF line ends both work.
		// ISO-8859-1 maps each byte to one char.
		for (int b; (b = in.read()) >= 0 && b != '\n'; )
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** Takes the answer's header text ("Name: value" lines) for parseResponseHeaders. */
	protected void loadResponseHeaders(String headers)
	{
		responseHeaderText = headers == null ? "" : headers;
	}

	protected void parseResponseHeaders()
	{
		responseHeaders.clear();
		// Lines without a colon after the first character, such as blank lines, are skipped. A
		// repeated header keeps its last value in the map, but onHeader sees every occurrence.
		for (String line : responseHeaderText.split("\r?\n"))
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				String header = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
				responseHeaders.put(header, value);
				onHeader(header, value);
			}
		}
		onHeadersParsed();
	}

	/** Reads the body from responseStream: its SOAP part is kept, the other MIME parts go to onAttachment(Data). */
	protected void parseResponseBody()
	{
		byte[] body;
		try
		{
			body = responseStream == null ? new byte[0] : responseStream.readAllBytes();
		}
		catch (IOException ex)
		{
			throw new JoseException(ex);
		}
		String type = responseHeaders.getOrDefault("Content-Type", "");
		String boundary = param(type, "boundary");
		// Without a multipart Content-Type that has a boundary, the whole body is taken as the
		// SOAP part.
		soapPart = body;
		if (type.toLowerCase().startsWith("multipart/") && boundary != null)
		{
			soapPart = new byte[0];
			// Decoding as ISO-8859-1 keeps one char per byte, so substring offsets and getBytes
			// give back the exact part bytes.
			String start = param(type, "start"), text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary;
			boolean soapFound = false;
			// The loop ends at the closing delimiter (the delimiter followed by "--") or when no
			// further delimiter is found.
			for (int at = text.indexOf(delimiter); at >= 0 && !text.startsWith("--", at + delimiter.length()); )
			{
				// A part's content starts after the line holding the delimiter and ends before the
				// "\r\n--boundary" of the next one. If either end is missing, parsing stops.
				int from = text.indexOf('\n', at) + 1, next = text.indexOf("\r\n" + delimiter, from);
				if (from == 0 || next < 0)
					break;
				String part = text.substring(from, next);
				// The first blank line separates the part's headers from its data. A part with no
				// blank line is all headers and has empty data.
				int split = part.indexOf("\r\n\r\n");
				String head = split < 0 ? part : part.substring(0, split), partType = header(head, "Content-Type"), id = header(head, "Content-ID");
				byte[] data = split < 0 ? new byte[0] : part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
				if ("base64".equalsIgnoreCase(header(head, "Content-Transfer-Encoding")))
					data = Base64.getMimeDecoder().decode(data);
				// Only one part becomes the SOAP part. It is the part whose Content-ID equals
				// start, both in brackets (for example start="<root@x>" matches "<root@x>"), or,
				// without start, the first part whose type contains "xml".
				if (!soapFound && (start == null ? partType.contains("xml") : start.equals(id)))
				{
					soapPart = data;
					soapFound = true;
				}
				else
				{
					// Surrounding angle brackets are stripped before the hooks see the id, so
					// "<a1>" becomes "a1".
					id = id.replaceAll("^<|>$", "");
					onAttachment(id, null, head, param(header(head, "Content-Disposition"), "filename"));
					onAttachmentData(id, null, partType, data);
				}
				// Adding 2 skips the "\r\n", so at points at the next delimiter.
				at = next + 2;
			}
		}
		onBodyParsed();
	}

	/** The answer's SOAP part. */
	protected String getResponseData()
	{
		return new String(soapPart, StandardCharsets.UTF_8);
	}

	/** Hands each ebMS message unit of the SOAP envelope, with its errors and receipt references, to the hooks. */
	protected void processResponse(String xml)
	{
		// An empty SOAP part calls no hooks.
		if (xml.trim().isEmpty())
			return;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A document with a DOCTYPE declaration fails to parse and surfaces as a
			// JoseException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList faults = doc.getElementsByTagNameNS(SOAP, "Fault");
			// Only the first SOAP Fault is reported, with code -1 and its first Text element.
			if (faults.getLength() > 0)
				onError(-1, text((Element) faults.item(0), SOAP, "Text"));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Type 0 is UserMessage and type 1 is SignalMessage, so every user unit is reported
			// before any signal unit.
			for (int type = 0; type < 2; type++)
			{
				NodeList units = doc.getElementsByTagNameNS(EBMS, type == 0 ? "UserMessage" : "SignalMessage");
				for (int i = 0; i < units.getLength(); i++)
				{
					Element unit = (Element) units.item(i);
					String id = text(unit, EBMS, "MessageId"), refTo = text(unit, EBMS, "RefToMessageId");
					onMessageStart(type, id);
					StringWriter unitXml = new StringWriter();
					transformer.transform(new DOMSource(unit), new StreamResult(unitXml));
					onMessageData(type, unitXml.toString());
					NodeList errors = unit.getElementsByTagNameNS(EBMS, "Error");
					for (int e = 0; e < errors.getLength(); e++)
					{
						Element error = (Element) errors.item(e);
						// Only the digits of errorCode are kept, so "EBMS:0004" gives 4 and a code
						// with no digits gives 0.
						String code = error.getAttribute("errorCode").replaceAll("\\D", "");
						onError(code.isEmpty() ? 0 : Integer.parseInt(code), error.getAttribute("shortDescription") + ": " + text(error, EBMS, "Description"));
					}
					// Each digest reference is reported against the unit's RefToMessageId, with
					// the unit's own MessageId as receiptId. nonRepudiation is true when the
					// reference sits directly in MessagePartNRInformation.
					NodeList refs = unit.getElementsByTagNameNS(DSIG, "Reference");
					for (int r = 0; r < refs.getLength(); r++)
					{
						Element ref = (Element) refs.item(r);
						NodeList method = ref.getElementsByTagNameNS(DSIG, "DigestMethod");
						onReference(refTo, ref.getAttribute("URI"), method.getLength() == 0 ? "" : ((Element) method.item(0)).getAttribute("Algorithm"),
							text(ref, DSIG, "DigestValue"), id, "MessagePartNRInformation".equals(ref.getParentNode().getLocalName()));
					}
					onMessageEnd(type);
				}
			}
		}
		catch (ParserConfigurationException | SAXException | IOException | TransformerException ex)
		{
			throw new JoseException(ex);
		}
	}

	/**
	 * The hooks are empty by default; subclasses override them to receive the parsed answer.
	 */
	protected void onHeadersParsed() {}
	protected void onBodyParsed() {}
	public void onHeader(String name, String value) {}
	public void onAttachment(String contentId, String path, String headers, String fileName) {}
	public void onAttachmentData(String contentId, String path, String contentType, byte[] data) {}
	public void onMessageStart(int messageType, String messageId) {}
	public void onMessageData(int messageType, String xml) {}
	public void onMessageEnd(int messageType) {}
	public void onError(int code, String description) {}
	public void onParameter(String name, String value) {}
	public void onReference(String refToMessageId, String uri, String digestMethod, String digestValue, String receiptId, boolean nonRepudiation) {}
	public void onFlags(int flags) {}
	public void onMessageInfo(int messageType, long timestamp, int flags, byte[] messageId) {}
	public void onParameters(String link, String[] names, String type, boolean[] flags) {}

	private static void party(StringBuilder soap, String tag, MessageParties party)
	{
		soap.append("<eb:").append(tag).append('>');
		// A party's key is the PartyId text and its value becomes the type attribute, which is
		// written only when the value is non-empty.
		for (int i = 0; i < party.size(); i++)
			soap.append("<eb:PartyId").append(StringUtils.isNullOrEmpty(party.getValueAt(i)) ? "" : " type=\"" + esc(party.getValueAt(i)) + "\"")
				.append('>').append(esc(party.getKeyAt(i))).append("</eb:PartyId>");
		soap.append("<eb:Role>").append(esc(party.getName())).append("</eb:Role></eb:").append(tag).append('>');
	}

	private static void writePart(ByteArrayOutputStream body, String boundary, String type, String id, byte[] data)
	{
		// Each part is written as delimiter line, headers, blank line, data and CRLF. The next
		// delimiter directly follows that CRLF.
		body.writeBytes(("--" + boundary + "\r\nContent-Type: " + type + "\r\nContent-ID: <" + id + ">\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.writeBytes(data);
		body.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String header(String head, String name)
	{
		// Multiline, case-insensitive search for the first line starting with "Name:". It returns
		// the trimmed value, or "" when the header is absent.
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(head);
		return m.find() ? m.group(1) : "";
	}

	private static String param(String value, String name)
	{
		// Finds ";name=" with optional quotes. For example, in multipart/related; boundary="b1"
		// the boundary is b1. It returns null when the parameter is absent, unlike header's "".
		Matcher m = Pattern.compile("(?i);\\s*" + name + "=\"?([^\";]*)\"?").matcher(value);
		return m.find() ? m.group(1) : null;
	}

	private static String text(Element parent, String ns, String localName)
	{
		NodeList found = parent.getElementsByTagNameNS(ns, localName);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
	}

	private static String esc(String text)
	{
		// "&" is replaced first so that the entities added afterwards are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
