package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloading an S3 object named by a connection string, as an AWS Lambda function does. */
class ConnectionConfigurerTest {
    /**
     * Every variable the test sets; restoreEnvironment resets each to null.
     */
    private static final String[] VARIABLES = {"AWS_EXECUTION_ENV", "AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY", "AWS_ENDPOINT_URL_S3", "AWS_EC2_METADATA_SERVICE_ENDPOINT"};

    @AfterEach
    void restoreEnvironment() {
        for (String name : VARIABLES)
            Environment.setVariable(name, null);
    }

    @Test
    void downloadsTheObjectFromTheBucket(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("reports/2024"));
        Files.write(dir.resolve("reports/2024/may.csv"), "id,total\n1,10\n".getBytes(StandardCharsets.UTF_8));
        try (S3BucketStandIn s3 = new S3BucketStandIn(dir.toFile(), "eu-central-1")) {
            Environment.setVariable("AWS_EXECUTION_ENV", "AWS_Lambda_java17");
            Environment.setVariable("AWS_ACCESS_KEY_ID", "AKIDEXAMPLE");
            Environment.setVariable("AWS_SECRET_ACCESS_KEY", "secret");
            Environment.setVariable("AWS_ENDPOINT_URL_S3", s3.getEndpoint());
            Environment.setVariable("AWS_EC2_METADATA_SERVICE_ENDPOINT", "http://127.0.0.1:9");
            Path log = dir.resolve("logs/client.log");
            // Logfile, Verbosity and Timeout come as plain settings; the logs directory does not
            // exist before the client runs.
            ConnectionConfigurer configurer = new ConnectionConfigurer(new ConnectionSettings(Map.of("Logfile", log.toString(), "Verbosity", "5", "Timeout", "10")));

            assertTrue(configurer.isValidConnectionString("s3://reports/2024/may.csv"));
            assertFalse(configurer.isValidConnectionString("reports/2024/may.csv"));
            assertEquals("id,total\n1,10\n", new String(configurer.readBytes("s3://reports/2024/may.csv"), StandardCharsets.UTF_8));
            // A missing key fails with MetadataException, and its message must also appear in the
            // log file.
            MetadataException missing = assertThrows(MetadataException.class, () -> configurer.readBytes("s3://reports/2024/june.csv"));
            assertTrue(Files.readString(log).contains(missing.getMessage()), Files.readString(log));
        }
    }
}
