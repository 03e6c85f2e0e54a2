/*
 * Drives AS4Client two ways and checks it only through the events an AS4EventListener receives: a
 * live send to an As4PartnerStandIn, and a saved multipart answer replayed from a file. Owner
 * turns each callback into one line of text, so a test can compare the whole ordered event list
 * with a single assertEquals. The first test sets the URL and user through config, adds sender and
 * receiver parties and one attachment, then calls sendFiles. It checks the receipt's reference
 * against a SHA-256 of the attachment. The second test writes a MIME file to a temp directory and
 * hands it to config("ResponseFile=...").
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sending an AS4 message to a partner and reading its receipt, live and from a saved answer. */
class AS4ClientTest {
    /** Records the client's events as text. */
    static class Owner implements AS4EventListener {
        /**
         * Filled in call order and never cleared, so a test reads it once, after the client call
         * returns.
         */
        final List<String> events = new ArrayList<>();

        public void fireHeader(String name, String value) { events.add("header " + name + "=" + value); }
        /**
         * The body is decoded as UTF-8 so the test can compare it as text; the path argument is
         * left out of the line.
         */
        public void fireAttachmentData(String id, String path, String type, byte[] data) { events.add("attachment " + id + " " + type + " " + new String(data, StandardCharsets.UTF_8)); }
        public void fireMessageStart(int type, String id) { events.add("start " + type); }
        public void fireMessageEnd(int type) { events.add("end " + type); }
        public void fireError(int code, String description) { events.add("error " + code + " " + description); }
        /**
         * Only refTo, uri, digest and nr go into the line; method and receiptId are dropped, so
         * expected strings need not spell them out.
         */
        public void fireReference(String refTo, String uri, String method, String digest, String receiptId, boolean nr) { events.add("reference " + refTo + " " + uri + " " + digest + " " + nr); }
    }

    @Test
    void sendsAMessageAndReadsTheReceiptForIt() throws Exception {
        byte[] invoice = "<Invoice>42</Invoice>".getBytes(StandardCharsets.UTF_8);
        Owner owner = new Owner();
        try (As4PartnerStandIn partner = new As4PartnerStandIn()) {
            AS4Client client = new AS4Client(owner, null);
            client.config("URL=" + partner.getUrl());
            client.config("User=alice");
            client.getFrom().add("org:sender", "urn:oasis:names:tc:ebcore:partyid-type:unregistered");
            client.getTo().add("org:partner", null);
            client.addAttachment("invoice@altavia", "application/xml", invoice);
            client.sendFiles();
            // Expected digest: the Base64 of SHA-256 over the raw attachment bytes, which the
            // receipt must report for reference cid:invoice@altavia.
            String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(invoice));
            // Header events are filtered out so only the message structure is compared: exactly a
            // start, one non-repudiation reference and an end, with 1 passed as the message type
            // to both.
            assertEquals(List.of("start 1", "reference " + client.getMessageId() + " cid:invoice@altavia " + digest + " true", "end 1"),
                owner.events.stream().filter(e -> !e.startsWith("header")).toList());
            // With a user name and no password, the Basic credential is the Base64 of the name
            // followed by a bare colon; a bare setting name passed to config reads the value back.
            assertTrue(client.config("MessageHeaders").contains("Authorization: Basic " + Base64.getEncoder().encodeToString("alice:".getBytes(StandardCharsets.UTF_8))));
        }
    }

    @Test
    void readsASavedAnswerFromAResponseFile(@TempDir Path dir) throws Exception {
        String soap = "<S12:Envelope xmlns:S12='http://www.w3.org/2003/05/soap-envelope' xmlns:eb='http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/'>"
            + "<S12:Header><eb:Messaging><eb:SignalMessage><eb:MessageInfo><eb:MessageId>r1</eb:MessageId><eb:RefToMessageId>m1</eb:RefToMessageId></eb:MessageInfo>"
            + "<eb:Error errorCode='EBMS:0004' severity='failure' shortDescription='Other'><eb:Description>Unknown agreement</eb:Description></eb:Error>"
            + "</eb:SignalMessage></eb:Messaging></S12:Header><S12:Body/></S12:Envelope>";
        // The file's own header lines come first, then a blank line, then a multipart/related body
        // with boundary B whose start part is the SOAP envelope; the second part is Base64 text.
        String file = "Content-Type: multipart/related; type=\"application/soap+xml\"; boundary=\"B\"; start=\"<root>\"\r\nX-Partner: p1\r\n\r\n"
            + "--B\r\nContent-Type: application/soap+xml\r\nContent-ID: <root>\r\n\r\n" + soap + "\r\n"
            + "--B\r\nContent-Type: text/plain\r\nContent-ID: <note>\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + Base64.getEncoder().encodeToString("see log".getBytes(StandardCharsets.UTF_8)) + "\r\n--B--\r\n";
        Path saved = dir.resolve("answer.txt");
        Files.write(saved, file.getBytes(StandardCharsets.UTF_8));
        Owner owner = new Owner();
        AS4Client client = new AS4Client(owner, null);
        // Setting ResponseFile returns an empty string and processes the file during the call, so
        // the events are checked right after.
        assertEquals("", client.config("ResponseFile=" + saved));
        // Expected order: each top-level header, then the non-root part decoded from Base64, then
        // the signal message; the error number is taken from after EBMS: (0004 becomes 4), and
        // shortDescription is joined to Description with a colon.
        assertEquals(List.of("header Content-Type=multipart/related; type=\"application/soap+xml\"; boundary=\"B\"; start=\"<root>\"", "header X-Partner=p1",
            "attachment note text/plain see log", "start 1", "error 4 Other: Unknown agreement", "end 1"), owner.events);
        // A missing response file surfaces as a JoseException, not as a plain I/O exception.
        assertThrows(JoseException.class, () -> client.config("ResponseFile=" + dir.resolve("missing.txt")));
    }
}
