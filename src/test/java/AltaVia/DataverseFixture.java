package AltaVia;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The Dataverse stand-in started on the test data for each test, and the connection and writer the host hands operations. */
abstract class DataverseFixture {
    /**
     * Fixed GUID-form ids used as key and lookup values. The tests compare them only as text
     * inside bind paths such as /contacts(id).
     */
    static final String CONTOSO = "9f3a2d1c-0b4e-4c6f-8a7d-112233445566";
    static final String FABRIKAM = "1b2c3d4e-5f60-4718-9a0b-665544332211";
    static final String YVONNE = "c0ffee00-1111-4222-8333-444455556666";
    DataverseStandIn api;

    @BeforeEach
    void start() throws Exception {
        try (InputStream in = DataverseFixture.class.getResourceAsStream("dataverse.json")) {
            api = new DataverseStandIn(new String(in.readAllBytes(), StandardCharsets.UTF_8), 0);
        }
    }

    @AfterEach
    void stop() {
        api.close();
    }

    Connection2 connection(String... properties) {
        // Properties come as name, value pairs; an odd count fails on properties[i + 1]. A pair
        // named OrganizationURL or OAuthAccessToken replaces the default put before it.
        Map<String, String> p = new HashMap<>();
        p.put("OrganizationURL", api.getOrganizationUrl());
        p.put("OAuthAccessToken", "tok");
        for (int i = 0; i < properties.length; i += 2) p.put(properties[i], properties[i + 1]);
        return new Connection2(p);
    }

    /** A writer handed the connection, the query (or null) and the inputs (name, value, ...). */
    static MetadataTableWriter writer(Connection2 connection, Object query, String... inputs) {
        Map<String, Object> values = new HashMap<>();
        values.put("connection", connection);
        // With a null query the "query" key is absent rather than mapped to null.
        if (query != null) values.put("query", query);
        for (int i = 0; i < inputs.length; i += 2) values.put(inputs[i], inputs[i + 1]);
        return new MetadataTableWriter(values);
    }

    static Object operation(String name) throws Exception {
        // Tests pass the bare operation name, such as "executeinsert"; the "dynamics365adoops."
        // prefix is added here.
        return new FormatterLoader().loadOperation("dynamics365adoops." + name, new RequestContext(null, null));
    }

    /** Runs a statement as the host does: the operation of its name, initialized, then executed with the row (or null). */
    static MetadataTableWriter execute(Connection2 connection, String operation, QueryText query, DataRow row) throws Exception {
        // Tests read the result rows from the writer that is returned.
        MetadataTableWriter w = writer(connection, query);
        DynamicsStatement op = (DynamicsStatement) operation(operation);
        op.initialize(w);
        // Only the writer and the row are handed on; every other argument is null.
        op.execute(w, null, null, null, null, null, null, row);
        return w;
    }

    static <T extends SqlStatement> T on(T statement, String table) {
        statement.target = TableName.builder(null, null, table).build();
        return statement;
    }

    /** The stand-in's answer to a GET of the Web API path, such as accounts or accounts(id). */
    Object read(String path) throws Exception {
        // Reads use a default connection with no extra properties.
        HttpRequest request = new HttpRequest(null, connection());
        // The path follows the v9.0 Web API root, so "accounts(id)" becomes <organization
        // url>/api/data/v9.0/accounts(id).
        request.setUrl(api.getOrganizationUrl() + "/api/data/v9.0/" + path);
        return JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "GET"));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> record(String set, String id) throws Exception {
        return (Map<String, Object>) read(set + "(" + id + ")");
    }

    DataverseStandIn.Request last() {
        // An empty request log gives index -1 here.
        return api.requests.get(api.requests.size() - 1);
    }
}
