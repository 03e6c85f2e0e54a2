package AltaVia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Dataverse / Dynamics 365 Web API on a loopback port chosen at start. The data is a JSON
 * object: "EntityDefinitions" (the entities, keyed by MetadataId, with their Attributes and relationships as
 * arrays) and one array of records per entity set, keyed by the PrimaryIdAttribute of the entity whose
 * EntitySetName it is. Under {@link #getOrganizationUrl()} + "/api/data/v&lt;version&gt;/" (or "/data/", the F&amp;O
 * root) it serves the service document, and for every set GET with $select, $filter (eq ne gt ge lt le, and or
 * not, contains startswith endswith, @parameter aliases), $orderby, $top, $expand of the array members (with
 * their own $select and $filter) and paging ($skiptoken next links, pages of the page size or of Prefer
 * odata.maxpagesize); single records by key ((guid), ('text') or (Name='value',...)) with GET, PATCH (upsert,
 * If-Match / If-None-Match *), PUT and DELETE, and POST to create. Writes are kept in memory. Array members of
 * a record are left out unless expanded. Errors are OData error bodies. Every request is kept in
 * {@link #requests}.
 * <p>
 * Also: change tracking (Prefer odata.track-changes gives an @odata.deltaLink with the page that ends the set;
 * $deltatoken=N gives the records written since, and deletions as $deletedEntity entries with their id and reason);
 * associations through $ref (PUT / DELETE {set}(key)/{lookup navigation property}/$ref sets or clears the lookup
 * _attribute_value; POST / DELETE {set}(key)/{collection navigation property}[(key)]/$ref[?$id=url] set or clear the
 * related record's lookup; clearing a lookup whose attribute's RequiredLevel is SystemRequired is refused with a
 * 0x80040203 error); functions, GET Name() answered by the data's object member of that name; PUT keeps a record's
 * array members; and the x-ms-dop-hint header when one is set. Bulk writes: POST {set}/Microsoft.Dynamics.CRM.CreateMultiple
 * creates its Targets and answers their Ids; POST $batch runs its requests (in change sets all or none) through the
 * server and answers their responses as a multipart/mixed body (see batch). The attributes of one type: GET
 * EntityDefinitions(key)/Attributes/Microsoft.Dynamics.CRM.{type} (those whose @odata.type it is); an object member
 * (OptionSet) expanded comes whole. GET of a $ref answers the related
 * records' @odata.id (a collection's in "value").
 */
public class DataverseStandIn implements AutoCloseable {

	/** A request as it came. */
	public static final class Request {
		public final String method;
		public final String uri;
		public final Map<String, String> headers;
		public final String body;

		Request(String method, String uri, Map<String, String> headers, String body) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}
	}

	private static final Pattern ROOT = Pattern.compile("^/(?:api/data/v[0-9.]+|data)/(.*)$");
	private static final Pattern KEYED = Pattern.compile("^([^(/]+)\\((.*)\\)$");
	private static final Pattern REF = Pattern.compile("^([^(/]+)\\(([^)]*)\\)/([^/(]+)(?:\\(([^)]*)\\))?/\\$ref$");
	private static final Pattern ENTITY_URL = Pattern.compile("([^/(]+)\\(([^)]*)\\)/?$");
	private static final Pattern CAST = Pattern.compile("^EntityDefinitions\\(([^)]*)\\)/Attributes/(Microsoft\\.Dynamics\\.CRM\\.\\w+)$");
	private static final Pattern ACTION = Pattern.compile("^([^(/]+)/Microsoft\\.Dynamics\\.CRM\\.CreateMultiple$");
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[(),]|[^\\s(),']+)");

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, List<Map<String, Object>>> sets = new TreeMap<String, List<Map<String, Object>>>(String.CASE_INSENSITIVE_ORDER);
	private final HttpServer server;
	private final int pageSize;
	private String token;
	private final Map<String, Object> functions = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	/** The writes, in order: {set, key, deleted}; a delta token is the number of writes seen. */
	private final List<Object[]> changes = new CopyOnWriteArrayList<Object[]>();
	private int dopHint;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final HttpClient client = HttpClient.newHttpClient();

	/** @param data the JSON data; @param pageSize records a page when the request names none (0: all) */
	@SuppressWarnings("unchecked")
	public DataverseStandIn(String data, int pageSize) throws IOException {
		this.pageSize = pageSize;
		for (Map.Entry<String, Object> e : ((Map<String, Object>) JsonWriter.read(data)).entrySet()) {
			if (e.getValue() instanceof Map)
				functions.put(e.getKey(), e.getValue());
			else
				sets.put(e.getKey(), new ArrayList<Map<String, Object>>((List<Map<String, Object>>) e.getValue()));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(threads);
		server.start();
	}

	/** The URL the connection's OrganizationURL is set to. */
	public String getOrganizationUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** From now on a request must carry "Authorization: Bearer " + token, or gets 401. */
	public void requireToken(String token) {
		this.token = token;
	}

	/** From now on every response carries "x-ms-dop-hint: " + hint (the parallelism the service suggests). */
	public void setDopHint(int hint) {
		this.dopHint = hint;
	}

	@Override
	public void close() {
		server.stop(0);
		threads.shutdownNow();
	}

	/** A $batch runs its requests through the server, the others one at a time. */
	private void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getRawPath().endsWith("/$batch") && ex.getRequestMethod().equals("POST")) {
			batch(ex);
			return;
		}
		synchronized (this) {
			handleOne(ex);
		}
	}

	private void handleOne(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
		String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
		requests.add(new Request(ex.getRequestMethod(), uri, headers, body));
		try {
			if (token != null && !("Bearer " + token).equals(headers.get("Authorization")))
				throw new Failure(401, "0x80072560", "The user is not authenticated.");
			Matcher root = ROOT.matcher(ex.getRequestURI().getRawPath());
			if (!root.matches())
				throw new Failure(404, "0x80060888", "No service at " + ex.getRequestURI().getPath());
			String base = getOrganizationUrl() + ex.getRequestURI().getRawPath().substring(0, root.start(1));
			Map<String, String> query = new LinkedHashMap<String, String>();
			if (ex.getRequestURI().getRawQuery() != null) {
				for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
			String path = decode(root.group(1));
			String method = ex.getRequestMethod();
			if (path.isEmpty()) {
				List<Object> value = new ArrayList<Object>();
				for (Map<String, Object> entity : sets.get("EntityDefinitions"))
					value.add(object("name", entity.get("EntitySetName"), "kind", "EntitySet", "url", entity.get("EntitySetName")));
				send(ex, 200, object("@odata.context", base + "$metadata", "value", value));
				return;
			}
			Matcher action = ACTION.matcher(path);
			if (action.matches() && method.equals("POST")) {
				send(ex, 200, createMultiple(base, action.group(1), body));
				return;
			}
			Matcher ref = REF.matcher(path);
			if (ref.matches()) {
				Object references = reference(base, ref, method, body, query);
				send(ex, references == null ? 204 : 200, references);
				return;
			}
			Matcher cast = CAST.matcher(path);
			if (cast.matches() && method.equals("GET")) {
				List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
				for (Object attribute : (List<?>) record("EntityDefinitions", cast.group(1)).get("Attributes")) {
					if (("#" + cast.group(2)).equals(((Map<?, ?>) attribute).get("@odata.type")))
						attributes.add((Map<String, Object>) attribute);
				}
				send(ex, 200, collection(ex, base, path, attributes, query, headers));
				return;
			}
			Matcher keyed = KEYED.matcher(path);
			String set = keyed.matches() ? keyed.group(1) : path;
			if (keyed.matches() && method.equals("GET") && functions.containsKey(set)) {
				send(ex, 200, functions.get(set));
				return;
			}
			List<Map<String, Object>> records = sets.get(set);
			if (records == null)
				throw new Failure(404, "0x80060888", "Resource not found for the segment '" + set + "'.");
			String key = keyName(set);
			if (!keyed.matches() && method.equals("GET")) {
				send(ex, 200, collection(ex, base, set, records, query, headers));
			} else if (!keyed.matches() && method.equals("POST")) {
				Map<String, Object> record = parse(body);
				record.putIfAbsent(key, UUID.randomUUID().toString());
				records.add(record);
				changes.add(new Object[] { set, record.get(key), false });
				ex.getResponseHeaders().add("OData-EntityId", base + set + "(" + record.get(key) + ")");
				if (String.valueOf(headers.get("Prefer")).contains("return=representation"))
					send(ex, 201, record);
				else
					send(ex, 204, null);
			} else if (keyed.matches()) {
				Map<String, Object> keys = keyValues(key, keyed.group(2));
				Map<String, Object> record = find(records, keys);
				if (method.equals("GET")) {
					if (record == null)
						throw new Failure(404, "0x80040217", set + " With Id = " + keyed.group(2) + " Does Not Exist");
					send(ex, 200, shape(record, query.get("$select"), query.get("$expand"), query));
				} else if (method.equals("DELETE")) {
					if (!records.remove(record))
						throw new Failure(404, "0x80040217", set + " With Id = " + keyed.group(2) + " Does Not Exist");
					changes.add(new Object[] { set, record.get(key), true });
					send(ex, 204, null);
				} else if (method.equals("PATCH") || method.equals("PUT")) {
					if (record == null && "*".equals(headers.get("If-Match")))
						throw new Failure(404, "0x80040217", set + " With Id = " + keyed.group(2) + " Does Not Exist");
					if (record != null && "*".equals(headers.get("If-None-Match")))
						throw new Failure(412, "0x80040237", "A record with matching key values already exists.");
					if (record == null) {
						record = new LinkedHashMap<String, Object>(keys);
						records.add(record);
					} else if (method.equals("PUT")) {
						Object id = record.get(key);
						record.values().removeIf(member -> !(member instanceof List));
						record.put(key, id);
					}
					record.putAll(parse(body));
					changes.add(new Object[] { set, record.get(key), false });
					send(ex, 204, null);
				} else {
					throw new Failure(405, "0x80060888", "The method " + method + " is not allowed here.");
				}
			} else {
				throw new Failure(405, "0x80060888", "The method " + method + " is not allowed here.");
			}
		} catch (Failure f) {
			send(ex, f.status, object("error", object("code", f.code, "message", f.getMessage())));
		} catch (RuntimeException e) {
			send(ex, 400, object("error", object("code", "0x0", "message", String.valueOf(e.getMessage()))));
		}
	}

	/**
	 * CreateMultiple: creates the Targets (each must name its type, @odata.type, as Microsoft.Dynamics.CRM.entity of
	 * the set) all or none, and answers their ids in order.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> createMultiple(String base, String set, String body) throws Failure {
		List<Map<String, Object>> records = sets.get(set);
		Map<String, Object> entity = find(sets.get("EntityDefinitions"), object("EntitySetName", set));
		if (records == null || entity == null)
			throw new Failure(404, "0x80060888", "Resource not found for the segment '" + set + "'.");
		Object targets = parse(body).get("Targets");
		if (!(targets instanceof List) || ((List<?>) targets).isEmpty())
			throw new Failure(400, "0x80040203", "CreateMultiple needs Targets.");
		String type = "Microsoft.Dynamics.CRM." + entity.get("LogicalName");
		for (Object target : (List<?>) targets) {
			if (!(target instanceof Map) || !type.equals(((Map<?, ?>) target).get("@odata.type")))
				throw new Failure(400, "0x80048d19", "Each target of CreateMultiple must be of type " + type + ".");
		}
		List<Object> ids = new ArrayList<Object>();
		String key = keyName(set);
		for (Object target : (List<?>) targets) {
			Map<String, Object> record = new LinkedHashMap<String, Object>((Map<String, Object>) target);
			record.remove("@odata.type");
			record.putIfAbsent(key, UUID.randomUUID().toString());
			records.add(record);
			changes.add(new Object[] { set, record.get(key), false });
			ids.add(record.get(key));
		}
		return object("@odata.context", base + "$metadata#Microsoft.Dynamics.CRM.CreateMultipleResponse", "Ids", ids);
	}

	/**
	 * A $batch (multipart/mixed): each request in it is sent to the server with the batch's Authorization, and the
	 * responses come back in the same parts. A change set is all or none: at its first failure the data is as it
	 * was before it, and the failure is its only response. Outside change sets a failure ends the batch unless it
	 * prefers odata.continue-on-error.
	 */
	private void batch(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
		requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), headers, body));
		if (token != null && !("Bearer " + token).equals(headers.get("Authorization"))) {
			synchronized (this) {
				handleOne(ex);
			}
			return;
		}
		String base = getOrganizationUrl() + ex.getRequestURI().getRawPath().replaceFirst("\\$batch$", "");
		String boundary = "batchresponse_" + UUID.randomUUID();
		StringBuilder out = new StringBuilder();
		boolean continueOnError = String.valueOf(headers.get("Prefer")).contains("odata.continue-on-error");
		for (String[] part : parts(body, boundary(headers.get("Content-Type")))) {
			if (part[0] != null && part[0].toLowerCase().startsWith("multipart/mixed")) {
				String changeSet = "changesetresponse_" + UUID.randomUUID();
				Object snapshot;
				int written;
				synchronized (this) {
					snapshot = JsonWriter.read(JsonWriter.write(sets));
					written = changes.size();
				}
				StringBuilder responses = new StringBuilder();
				for (String[] request : parts(part[1], boundary(part[0]))) {
					String[] response = send(base, request, headers.get("Authorization"));
					if (Integer.parseInt(response[0]) >= 400) {
						restore(snapshot, written);
						responses.setLength(0);
						responses.append("--").append(changeSet).append("\r\n").append(response[1]);
						break;
					}
					responses.append("--").append(changeSet).append("\r\n").append(response[1]);
				}
				out.append("--").append(boundary).append("\r\nContent-Type: multipart/mixed; boundary=").append(changeSet).append("\r\n\r\n")
						.append(responses).append("--").append(changeSet).append("--\r\n");
			} else {
				String[] response = send(base, part, headers.get("Authorization"));
				out.append("--").append(boundary).append("\r\n").append(response[1]);
				if (Integer.parseInt(response[0]) >= 400 && !continueOnError)
					break;
			}
		}
		byte[] bytes = out.append("--").append(boundary).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "multipart/mixed; boundary=" + boundary);
		ex.getResponseHeaders().add("OData-Version", "4.0");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized void restore(Object snapshot, int written) {
		sets.clear();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) snapshot).entrySet())
			sets.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
		while (changes.size() > written)
			changes.remove(changes.size() - 1);
	}

	private static String boundary(String contentType) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!m.find())
			throw new IllegalArgumentException("The batch names no boundary: " + contentType);
		return m.group(1).trim();
	}

	/** The parts of a multipart body: {Content-Type of the part, its content, its Content-ID}. */
	private static List<String[]> parts(String body, String boundary) {
		List<String[]> parts = new ArrayList<String[]>();
		String[] pieces = body.split("--" + Pattern.quote(boundary));
		for (int i = 1; i < pieces.length && !pieces[i].startsWith("--"); i++) {
			String piece = pieces[i].replaceFirst("^\r\n", "");
			int blank = piece.indexOf("\r\n\r\n");
			String head = blank < 0 ? piece : piece.substring(0, blank);
			Matcher type = Pattern.compile("(?im)^Content-Type:\\s*(.*)$").matcher(head);
			Matcher id = Pattern.compile("(?im)^Content-ID:\\s*(.*)$").matcher(head);
			parts.add(new String[] { type.find() ? type.group(1).trim() : null, blank < 0 ? "" : piece.substring(blank + 4),
					id.find() ? id.group(1).trim() : null });
		}
		return parts;
	}

	/** Sends one request of a batch (application/http) to the server: {status, the response as a part}. */
	private String[] send(String base, String[] part, String authorization) throws IOException {
		String request = part[1];
		int blank = request.indexOf("\r\n\r\n");
		String[] lines = (blank < 0 ? request : request.substring(0, blank)).split("\r\n");
		String content = blank < 0 ? "" : request.substring(blank + 4).replaceFirst("\r\n$", "");
		String[] line = lines[0].trim().split(" ");
		String url = line[1].matches("(?i)https?:.*") ? line[1] : base + line[1].replaceFirst("^/", "");
		java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
				.method(line[0], content.isEmpty() ? java.net.http.HttpRequest.BodyPublishers.noBody()
						: java.net.http.HttpRequest.BodyPublishers.ofString(content));
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			String name = colon < 0 ? "" : lines[i].substring(0, colon).trim();
			if (colon > 0 && !name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length"))
				builder.header(name, lines[i].substring(colon + 1).trim());
		}
		if (authorization != null)
			builder.setHeader("Authorization", authorization);
		HttpResponse<String> response;
		try {
			response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		StringBuilder out = new StringBuilder("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n");
		if (part[2] != null)
			out.append("Content-ID: ").append(part[2]).append("\r\n");
		out.append("\r\nHTTP/1.1 ").append(response.statusCode()).append(" ").append(response.statusCode() < 400 ? "OK" : "Error").append("\r\n");
		for (String name : new String[] { "OData-EntityId", "Content-Type" })
			response.headers().firstValue(name).ifPresent(v -> out.append(name).append(": ").append(v).append("\r\n"));
		out.append("\r\n").append(response.body()).append("\r\n");
		return new String[] { String.valueOf(response.statusCode()), out.toString() };
	}

	/** The records of the set written since the token (each once, as it is now), and the deleted ones' ids. */
	private List<Object> delta(String base, String set, List<Map<String, Object>> records, int since, Map<String, String> query) {
		Map<Object, Boolean> written = new LinkedHashMap<Object, Boolean>();
		for (Object[] change : changes.subList(Math.min(since, changes.size()), changes.size())) {
			if (set.equalsIgnoreCase((String) change[0]))
				written.put(change[1], (Boolean) change[2]);
		}
		List<Object> value = new ArrayList<Object>();
		for (Map.Entry<Object, Boolean> change : written.entrySet()) {
			Map<String, Object> record = find(records, object(keyName(set), change.getKey()));
			if (record != null)
				value.add(shape(record, query.get("$select"), null, query));
			else if (change.getValue())
				value.add(object("@odata.context", base + "$metadata#" + set + "/$deletedEntity", "id", change.getKey(), "reason", "deleted"));
		}
		return value;
	}

	/** Sets or clears a lookup through a navigation property's $ref; GET answers the related records' @odata.id. */
	@SuppressWarnings("unchecked")
	private Object reference(String base, Matcher ref, String method, String body, Map<String, String> query) throws Failure {
		String set = ref.group(1);
		Map<String, Object> source = record(set, ref.group(2));
		Map<String, Object> entity = find(sets.get("EntityDefinitions"), object("EntitySetName", set));
		for (String kind : new String[] { "ManyToOneRelationships", "OneToManyRelationships" }) {
			boolean single = kind.startsWith("ManyToOne");
			for (Map<String, Object> r : entity == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) entity.get(kind)) {
				if (!ref.group(3).equals(r.get(single ? "ReferencingEntityNavigationPropertyName" : "ReferencedEntityNavigationPropertyName")))
					continue;
				if (method.equals("GET"))
					return references(base, r, single, source, source.get(keyName(set)));
				boolean delete = method.equals("DELETE");
				// the other record: the body's @odata.id, or for a removal from a collection the key or the $id
				String other = !delete ? String.valueOf(parse(body).get("@odata.id")) : single ? null
						: ref.group(4) != null ? setOf((String) r.get("ReferencingEntity")) + "(" + ref.group(4) + ")" : query.get("$id");
				Matcher url = ENTITY_URL.matcher(String.valueOf(other));
				if (other != null && !url.find())
					throw new Failure(400, "0x80060888", "[" + other + "] is not the URL of a record.");
				Map<String, Object> target = other == null ? null : record(url.group(1), url.group(2));
				if (delete && required((String) r.get("ReferencingEntity"), (String) r.get("ReferencingAttribute")))
					throw new Failure(400, "0x80040203", "[0x80040203] Relationship " + r.get("SchemaName") + ", referencingEntity "
							+ r.get("ReferencingEntity") + " needs its lookup " + r.get("ReferencingAttribute") + ".");
				Map<String, Object> referencing = single ? source : target;
				Object referenced = delete ? null : single ? target.get(keyName(url.group(1))) : source.get(keyName(set));
				referencing.put("_" + r.get("ReferencingAttribute") + "_value", referenced);
				return null;
			}
		}
		throw new Failure(400, "0x80060888", "No navigation property " + ref.group(3) + " on " + set + ".");
	}

	/** The record the source's lookup names (none: null), or the records whose lookup names the source (key id). */
	private Object references(String base, Map<String, Object> r, boolean single, Map<String, Object> source, Object id) {
		String lookup = "_" + r.get("ReferencingAttribute") + "_value";
		String related = setOf((String) r.get(single ? "ReferencedEntity" : "ReferencingEntity"));
		if (single)
			return source.get(lookup) == null ? null : object("@odata.context", base + "$metadata#$ref", "@odata.id", base + related + "(" + source.get(lookup) + ")");
		List<Object> value = new ArrayList<Object>();
		for (Map<String, Object> record : sets.getOrDefault(related, Collections.emptyList()))
			if (compare(record.get(lookup), id) == 0)
				value.add(object("@odata.id", base + related + "(" + record.get(keyName(related)) + ")"));
		return object("@odata.context", base + "$metadata#Collection($ref)", "value", value);
	}

	/** The record of the set with the key literal; there must be one. */
	private Map<String, Object> record(String set, String key) throws Failure {
		List<Map<String, Object>> records = sets.get(set);
		Map<String, Object> record = records == null ? null : find(records, keyValues(keyName(set), key));
		if (record == null)
			throw new Failure(404, "0x80040217", set + " With Id = " + key + " Does Not Exist");
		return record;
	}

	private String setOf(String logicalName) {
		return String.valueOf(find(sets.get("EntityDefinitions"), object("LogicalName", logicalName)).get("EntitySetName"));
	}

	@SuppressWarnings("unchecked")
	private boolean required(String logicalName, String attribute) {
		Map<String, Object> entity = find(sets.get("EntityDefinitions"), object("LogicalName", logicalName));
		Map<String, Object> definition = entity == null ? null : find((List<Map<String, Object>>) entity.get("Attributes"), object("LogicalName", attribute));
		return definition != null && "SystemRequired".equals(path(definition, "RequiredLevel/Value"));
	}

	/** The key attribute of a set: MetadataId for EntityDefinitions, else its entity's PrimaryIdAttribute. */
	private String keyName(String set) {
		if (set.equalsIgnoreCase("EntityDefinitions"))
			return "MetadataId";
		for (Map<String, Object> entity : sets.get("EntityDefinitions")) {
			if (set.equalsIgnoreCase(String.valueOf(entity.get("EntitySetName"))))
				return String.valueOf(entity.get("PrimaryIdAttribute"));
		}
		return "id";
	}

	/** The key values of a key literal: (value) for the key attribute, or (Name=value,...). */
	private static Map<String, Object> keyValues(String key, String literal) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String part : split(literal, ',')) {
			int eq = part.indexOf('=');
			values.put(eq < 0 ? key : part.substring(0, eq).trim(), literal(eq < 0 ? part.trim() : part.substring(eq + 1).trim()));
		}
		return values;
	}

	private static Map<String, Object> find(List<Map<String, Object>> records, Map<String, Object> wanted) {
		for (Map<String, Object> record : records) {
			boolean match = true;
			for (Map.Entry<String, Object> w : wanted.entrySet())
				match &= compare(record.get(w.getKey()), w.getValue()) == 0;
			if (match)
				return record;
		}
		return null;
	}

	private Map<String, Object> collection(HttpExchange ex, String base, String set, List<Map<String, Object>> records,
			Map<String, String> query, Map<String, String> headers) {
		List<Map<String, Object>> rows = filter(records, query.get("$filter"), query);
		String orderBy = query.get("$orderby");
		if (orderBy != null) {
			for (int i = split(orderBy, ',').size() - 1; i >= 0; i--) {
				String[] term = split(orderBy, ',').get(i).trim().split("\\s+");
				Comparator<Map<String, Object>> order = (a, b) -> compare(path(a, term[0]), path(b, term[0]));
				rows.sort(term.length > 1 && term[1].equalsIgnoreCase("desc") ? order.reversed() : order);
			}
		}
		if (query.get("$top") != null)
			rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(query.get("$top"))));
		Matcher prefer = Pattern.compile("odata.maxpagesize=(\\d+)").matcher(String.valueOf(headers.get("Prefer")));
		int size = prefer.find() ? Integer.parseInt(prefer.group(1)) : pageSize;
		int from = query.get("$skiptoken") == null ? 0 : Integer.parseInt(query.get("$skiptoken"));
		int to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
		List<Object> value = new ArrayList<Object>();
		for (Map<String, Object> row : rows.subList(Math.min(from, rows.size()), to))
			value.add(shape(row, query.get("$select"), query.get("$expand"), query));
		Map<String, Object> result = object("@odata.context", base + "$metadata#" + set, "value", value);
		if (query.get("$deltatoken") != null)
			result.put("value", delta(base, set, records, Integer.parseInt(query.get("$deltatoken")), query));
		if (to >= rows.size() && (query.get("$deltatoken") != null || String.valueOf(headers.get("Prefer")).contains("odata.track-changes")))
			result.put("@odata.deltaLink", base + set + "?$deltatoken=" + changes.size());
		else if (to < rows.size()) {
			String raw = String.valueOf(ex.getRequestURI().getRawQuery()).replaceAll("^null$|&?\\$skiptoken=\\d+", "");
			result.put("@odata.nextLink", getOrganizationUrl() + ex.getRequestURI().getRawPath() + "?" + raw + "&$skiptoken=" + to);
		}
		return result;
	}

	private List<Map<String, Object>> filter(List<Map<String, Object>> rows, String filter, Map<String, String> query) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Filter condition = filter == null ? null : new Filter(filter, query);
		for (Map<String, Object> row : rows) {
			if (condition == null || Boolean.TRUE.equals(condition.evaluate(row)))
				result.add(row);
		}
		return result;
	}

	/** The record with only the selected members (all when none is selected) and the expanded arrays. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> shape(Map<String, Object> record, String select, String expand, Map<String, String> query) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		List<String> selected = select == null ? null : split(select, ',');
		for (Map.Entry<String, Object> e : record.entrySet()) {
			if (!(e.getValue() instanceof List) && (selected == null || selected.contains(e.getKey()) || e.getKey().equals("MetadataId")))
				result.put(e.getKey(), e.getValue());
		}
		for (String item : expand == null ? Collections.<String>emptyList() : split(expand, ',')) {
			int open = item.indexOf('(');
			String name = (open < 0 ? item : item.substring(0, open)).trim();
			Map<String, String> options = new LinkedHashMap<String, String>();
			for (String option : open < 0 ? Collections.<String>emptyList() : split(item.substring(open + 1, item.lastIndexOf(')')), ';')) {
				int eq = option.indexOf('=');
				options.put(option.substring(0, eq).trim(), option.substring(eq + 1));
			}
			Object nested = record.get(name);
			if (nested instanceof Map) {
				result.put(name, nested);
				continue;
			}
			List<Object> items = new ArrayList<Object>();
			for (Map<String, Object> row : filter(nested instanceof List ? (List<Map<String, Object>>) nested
					: Collections.<Map<String, Object>>emptyList(), options.get("$filter"), query))
				items.add(shape(row, options.get("$select"), options.get("$expand"), query));
			result.put(name, items);
		}
		return result;
	}

	/** The parts of text between the separators that stand outside parentheses and quotes. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		StringBuilder part = new StringBuilder();
		for (char c : text.toCharArray()) {
			quoted ^= c == '\'';
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == separator && depth == 0 && !quoted) {
				parts.add(part.toString().trim());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.add(part.toString().trim());
		return parts;
	}

	@SuppressWarnings("unchecked")
	private static Object path(Map<String, Object> row, String path) {
		Object value = row;
		for (String step : path.split("/"))
			value = value instanceof Map ? ((Map<String, Object>) value).get(step) : null;
		return value;
	}

	/** The value of an OData literal: 'text', a number, true, false, null, or a bare GUID as text. */
	private static Object literal(String token) {
		if (token.startsWith("'"))
			return token.substring(1, token.length() - 1).replace("''", "'");
		if (token.equals("true") || token.equals("false"))
			return Boolean.valueOf(token);
		if (token.equals("null"))
			return null;
		return token.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(token) : token;
	}

	/** Compares numbers by value, text without case, and null below everything. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/** A $filter expression, evaluated on one record at a time. */
	private static final class Filter {
		private final List<String> tokens = new ArrayList<String>();
		private final Map<String, String> aliases;
		private int pos;
		private Map<String, Object> row;

		Filter(String text, Map<String, String> aliases) {
			Matcher m = TOKEN.matcher(text);
			while (m.lookingAt()) {
				tokens.add(m.group(1));
				m.region(m.end(), text.length());
			}
			if (!text.substring(m.regionStart()).trim().isEmpty())
				throw new IllegalArgumentException("Syntax error in $filter at '" + text.substring(m.regionStart()) + "'.");
			this.aliases = aliases;
		}

		Object evaluate(Map<String, Object> row) {
			this.row = row;
			pos = 0;
			Object value = or();
			if (pos < tokens.size())
				throw new IllegalArgumentException("Syntax error in $filter at '" + tokens.get(pos) + "'.");
			return value;
		}

		private boolean accept(String token) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private String next() {
			if (pos >= tokens.size())
				throw new IllegalArgumentException("The $filter ends too early.");
			return tokens.get(pos++);
		}

		private Object or() {
			Object value = and();
			while (accept("or"))
				value = and() == Boolean.TRUE | value == Boolean.TRUE;
			return value;
		}

		private Object and() {
			Object value = not();
			while (accept("and"))
				value = not() == Boolean.TRUE & value == Boolean.TRUE;
			return value;
		}

		private Object not() {
			return accept("not") ? not() != Boolean.TRUE : comparison();
		}

		private Object comparison() {
			Object left = operand();
			String op = pos < tokens.size() ? tokens.get(pos).toLowerCase() : "";
			if (!op.matches("eq|ne|gt|ge|lt|le"))
				return left;
			pos++;
			Object right = operand();
			int c = compare(left, right);
			switch (op) {
				case "eq": return c == 0;
				case "ne": return c != 0;
				case "gt": return left != null && right != null && c > 0;
				case "ge": return left != null && right != null && c >= 0;
				case "lt": return left != null && right != null && c < 0;
				default: return left != null && right != null && c <= 0;
			}
		}

		private Object operand() {
			String token = next();
			if (token.equals("(")) {
				Object value = or();
				if (!accept(")"))
					throw new IllegalArgumentException("A ')' is missing in $filter.");
				return value;
			}
			if (token.matches("(?i)contains|startswith|endswith") && accept("(")) {
				String a = String.valueOf(operand()).toLowerCase();
				accept(",");
				String b = String.valueOf(operand()).toLowerCase();
				accept(")");
				return token.equalsIgnoreCase("contains") ? a.contains(b) : token.equalsIgnoreCase("startswith") ? a.startsWith(b) : a.endsWith(b);
			}
			if (token.startsWith("@"))
				return literal(aliases.get(token));
			if (token.startsWith("'") || token.matches("-?\\d.*|true|false|null|(?i)[0-9a-f]{8}-[0-9a-f-]{27}"))
				return literal(token);
			return path(row, token);
		}
	}

	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parse(String body) {
		return body.trim().isEmpty() ? new LinkedHashMap<String, Object>() : (Map<String, Object>) JsonWriter.read(body);
	}

	private static Map<String, Object> object(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private void send(HttpExchange ex, int status, Object json) throws IOException {
		if (dopHint > 0)
			ex.getResponseHeaders().add("x-ms-dop-hint", String.valueOf(dopHint));
		byte[] body = json == null ? new byte[0] : JsonWriter.write(json).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; odata.metadata=minimal");
		ex.getResponseHeaders().add("OData-Version", "4.0");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
