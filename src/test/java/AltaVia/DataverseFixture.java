package AltaVia;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The Dataverse stand-in started on the test data for each test, and the connection and writer the host hands operations. */
abstract class DataverseFixture {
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
        if (query != null) values.put("query", query);
        for (int i = 0; i < inputs.length; i += 2) values.put(inputs[i], inputs[i + 1]);
        return new MetadataTableWriter(values);
    }
}
