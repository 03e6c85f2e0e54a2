// Stand-in for an AS4 trading partner (a host that cannot be had here); see README.md.
package AltaVia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an AS4 trading partner, a host that cannot be had here: a loopback HTTP server that answers each posted
 * ebMS 3 user message (MIME multipart/related) with a receipt signal for that message's id, holding the SHA-256 digest
 * of each attachment it got.
 */
public final class As4PartnerStandIn implements AutoCloseable
{
	private final HttpServer server;

	public As4PartnerStandIn() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The address to post messages to. */
	public String getUrl()
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/as4";
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		Matcher id = Pattern.compile("<(?:\\w+:)?MessageId>([^<]*)<").matcher(body);
		StringBuilder refs = new StringBuilder();
		if (boundary.find())
			for (String part : body.split("\r\n--" + Pattern.quote(boundary.group(1))))
			{
				Matcher cid = Pattern.compile("(?i)Content-ID:\\s*<([^>]*)>").matcher(part);
				int split = part.indexOf("\r\n\r\n");
				// Each non-SOAP part is digested as raw text after its headers, with no transfer
				// decoding.
				if (cid.find() && split >= 0 && !part.substring(0, split).contains("soap+xml"))
					refs.append("<ebbp:MessagePartNRInformation><ds:Reference URI=\"cid:").append(cid.group(1))
						.append("\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>")
						.append(Base64.getEncoder().encodeToString(sha256(part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1))))
						.append("</ds:DigestValue></ds:Reference></ebbp:MessagePartNRInformation>");
			}
		boolean found = id.find();
		String signal = !found ? "<eb:Error errorCode=\"EBMS:0009\" severity=\"failure\" shortDescription=\"InvalidHeader\"><eb:Description>No MessageId.</eb:Description></eb:Error>"
			: "<eb:Receipt><ebbp:NonRepudiationInformation>" + refs + "</ebbp:NonRepudiationInformation></eb:Receipt>";
		String receipt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:eb=\"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/\" xmlns:ebbp=\"http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0\""
			+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><S12:Header><eb:Messaging><eb:SignalMessage><eb:MessageInfo><eb:Timestamp>" + Instant.now()
			+ "</eb:Timestamp><eb:MessageId>" + UUID.randomUUID() + "@partner</eb:MessageId>" + (found ? "<eb:RefToMessageId>" + id.group(1) + "</eb:RefToMessageId>" : "")
			+ "</eb:MessageInfo>" + signal + "</eb:SignalMessage></eb:Messaging></S12:Header><S12:Body/></S12:Envelope>";
		byte[] out = receipt.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
		exchange.sendResponseHeaders(signal.startsWith("<eb:Error") ? 500 : 200, out.length);
		try (OutputStream stream = exchange.getResponseBody())
		{
			stream.write(out);
		}
	}

	private static byte[] sha256(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
