/*
 * read sends one POST to the service root plus $batch and returns the rows that readParts
 * collects. readParts splits the response on its boundary and, when a part is itself
 * multipart/mixed, calls itself with that part's boundary. Change-set responses therefore land in
 * the same list, in the order they appear.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a $batch request and reads its multipart response: a row for each response in it (in change sets or
 * not), with its Content-ID, its StatusCode, its headers by name and its Body. The request properties give the
 * service root (url), the token, the batch boundary (batchid), the body (postdata) and the headers.
 */
public class BatchResultReader {

	public ColumnProperties[] read(MetadataTableWriter writer, ColumnProperties params) throws MetadataException {
		HttpRequest request = new HttpRequest(params, (Connection2) writer.getObject("connection"));
		request.setUrl(params.get("url") + "$batch");
		request.setAuthorization(params.get("token"));
		request.setContentType("multipart/mixed;boundary=" + params.get("batchid"));
		request.setBody(params.get("postdata"));
		HttpExchange exchange = new HttpExchange(request);
		String text = new RequestExecutor().execute(exchange, "POST");
		List<ColumnProperties> results = new ArrayList<ColumnProperties>();
		// The boundary comes from the response's Content-Type, which need not match the batchid
		// sent.
		readParts(text, boundaryOf(exchange.getHeader("Content-Type")), results);
		return results.toArray(new ColumnProperties[0]);
	}

	private static String boundaryOf(String contentType) throws MetadataException {
		int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("boundary=");
		if (at < 0)
			throw new MetadataException("HTTP", "The batch response is not multipart: " + contentType);
		// 9 is the length of "boundary="; for multipart/mixed; boundary="abc"; x=y this yields
		// abc.
		return contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
	}

	private static void readParts(String text, String boundary, List<ColumnProperties> results) throws MetadataException {
		// parts[0] is the text before the first boundary, so the loop starts at 1. A part starting
		// with -- follows the closing delimiter and ends the loop.
		String[] parts = text.split("--" + java.util.regex.Pattern.quote(boundary));
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			if (part.startsWith("--"))
				break;
			// Without a blank line the whole part is read as MIME headers and its content is
			// empty.
			int blank = part.indexOf("\r\n\r\n");
			String mime = blank < 0 ? part : part.substring(0, blank);
			String content = blank < 0 ? "" : part.substring(blank + 4);
			String contentType = header(mime, "Content-Type");
			// A nested multipart part is a change set with its own boundary.
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/mixed")) {
				readParts(content, boundaryOf(contentType), results);
				continue;
			}
			ColumnProperties result = new ColumnProperties();
			result.set("Content-ID", header(mime, "Content-ID"));
			int end = content.indexOf("\r\n\r\n");
			String head = end < 0 ? content : content.substring(0, end);
			// The content is an embedded HTTP response; from a status line such as HTTP/1.1 201
			// Created the code taken is the second word, 201.
			String[] status = head.split("\r\n")[0].trim().split(" ");
			result.set("StatusCode", status.length > 1 ? status[1] : "");
			for (String[] header : Checks.parseHeaders(head))
				result.set(header[0], header[1]);
			result.set("Body", end < 0 ? "" : content.substring(end + 4).trim());
			results.add(result);
		}
	}

	private static String header(String headers, String name) {
		for (String[] header : Checks.parseHeaders(headers))
			if (header[0].equalsIgnoreCase(name))
				return header[1];
		return null;
	}
}
