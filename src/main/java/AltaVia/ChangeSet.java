package AltaVia;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The body of one OData $batch request (multipart/mixed, boundary getId()): its parts in one change set, which
 * the service applies all or none, or each part on its own when the batch continues on error. A part is a request
 * to the table (its href): POST with a body, PATCH to the entity of the part's id with one, DELETE without one.
 * The Content-ID of a part's headers goes in the part's MIME headers, the others in its request. A test run
 * (HTTPTestFile) numbers the boundaries 1 instead of making them unique.
 */
public class ChangeSet {
	private final String id;
	private final String changeSetId;
	private String tableHref = "";
	private String contentType = "";
	private boolean continueOnError;
	private final List<String> parts = new ArrayList<String>();

	public ChangeSet(boolean testMode) {
		String unique = testMode ? "1" : UUID.randomUUID().toString();
		id = "batch_" + unique;
		changeSetId = "changeset_" + unique;
	}

	public void setTableHref(String tableHref) {
		this.tableHref = tableHref == null ? "" : tableHref;
	}

	/** The Content-Type of the parts that name none; empty for none. */
	public void setContentType(String contentType) {
		this.contentType = contentType == null ? "" : contentType;
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	/** The boundary of the batch. */
	public String getId() {
		return id;
	}

	/** The host (and port) of the table's href. */
	public String getHost() throws MetadataException {
		try {
			return new URI(tableHref).getAuthority();
		} catch (Exception e) {
			throw ExceptionFactory.wrap(e);
		}
	}

	public void addPart(int partNumber, String body, String id, ArrayList<HttpHeader> headers) {
		boolean hasBody = body != null && body.length() > 0;
		String method = !hasBody ? "DELETE" : StringUtils.isNullOrEmpty(id) ? "POST" : "PATCH";
		StringBuilder part = new StringBuilder("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n");
		StringBuilder request = new StringBuilder(method + " " + tableHref + (StringUtils.isNullOrEmpty(id) ? "" : "(" + id + ")") + " HTTP/1.1\r\n");
		boolean typed = false;
		for (HttpHeader header : headers) {
			if (header.getName().equalsIgnoreCase("Content-ID")) {
				part.append(header).append("\r\n");
			} else {
				request.append(header).append("\r\n");
				typed |= header.getName().equalsIgnoreCase("Content-Type");
			}
		}
		if (hasBody && !typed && contentType.length() > 0)
			request.append("Content-Type: ").append(contentType).append("\r\n");
		parts.add(part.append("\r\n").append(request).append("\r\n").append(hasBody ? body : "").append("\r\n").toString());
	}

	/** The multipart body. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		String boundary = continueOnError ? id : changeSetId;
		if (!continueOnError)
			text.append("--").append(id).append("\r\nContent-Type: multipart/mixed;boundary=").append(changeSetId).append("\r\n\r\n");
		for (String part : parts)
			text.append("--").append(boundary).append("\r\n").append(part);
		if (!continueOnError)
			text.append("--").append(changeSetId).append("--\r\n");
		return text.append("--").append(id).append("--\r\n").toString();
	}
}
