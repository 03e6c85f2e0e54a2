/*
 * Covers four small helpers, one test each: opening a servlet request body, a fixed-capacity byte
 * buffer, the platform socket and file helpers, and progress reporting from a large cloud storage
 * download. Requests and listeners are built with java.lang.reflect.Proxy, so only the method
 * under test answers and every other call returns null. The download runs against a local bucket
 * server and an environment setting that points the client at it, which is cleared again
 * afterwards.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The servlet body stream, the bounded buffer and the platform socket and file helpers. */
class SmallPiecesTest {

    @Test
    void opensTheBodyOfAServletRequest() throws Exception {
        ByteArrayInputStream body = new ByteArrayInputStream("name=value".getBytes());
        // Minimal stream over the in-memory body: read passes bytes through one at a time, and
        // isFinished turns true once none remain.
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return body.read();
            }

            public boolean isFinished() {
                return body.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        // The proxy answers getInputStream with the stream above and returns null for every other
        // method of the request.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> m.getName().equals("getInputStream") ? stream : null);
        try (InputStream in = HttpRequestStreams.openRequestStream(request)) {
            assertEquals("name=value", new String(in.readAllBytes()));
        }
    }

    @Test
    void boundedBufferRefusesAnOverflow() throws Exception {
        BoundedBuffer buffer = new BoundedBuffer(4, null);
        // Writes 3 bytes from offset 1 ("abc"), which leaves room for exactly one more byte.
        buffer.write("xabc".getBytes(), 1, 3);
        // Two more bytes would make 5 against a capacity of 4, so the write is refused with this
        // message. The later position of 4 shows that none of its bytes were kept.
        Exception e = assertThrows(Exception.class, () -> buffer.write("de".getBytes(), 0, 2));
        assertEquals("Buffer size is not enough.", e.getMessage());
        buffer.write("d".getBytes(), 0, 1);
        assertEquals(4, buffer.getPosition());
        assertEquals("abcd", new String(buffer.getBuffer()));
    }

    @Test
    void bindsADatagramSocketAndOpensASizedFile(@TempDir Path dir) throws Exception {
        PlatformApi platform = new SocketFactoryImpl();
        // Port 0 lets the system choose a free port, and the third argument asks for address
        // reuse, which isReuseAddress then confirms.
        try (DatagramSocket socket = platform.bindSocket(InetAddress.getLoopbackAddress(), 0, true)) {
            assertTrue(socket.isBound());
            assertTrue(socket.getLocalPort() > 0);
            assertTrue(platform.isReuseAddress(socket));
        }
        // openFile sizes the new file to 1024 bytes and leaves the file pointer at its end, not at
        // 0.
        try (RandomAccessFile file = platform.openFile(dir.resolve("part.bin").toString(), 1024)) {
            assertEquals(1024, file.length());
            assertEquals(1024, file.getFilePointer());
        }
    }

    @Test
    void reportsTheProgressOfADownloadOfOver21Megabytes(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("bucket"));
        // 22,000,000 zero bytes, above 21 megabytes, in a folder that the local server serves as
        // the bucket.
        Files.write(dir.resolve("bucket/big.bin"), new byte[22_000_000]);
        int[] percent = new int[1];
        CloudStorageClient client = new CloudStorageClient((ClientEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ClientEventListener.class }, (proxy, method, args) -> {
                    // Keeps the fourth argument of the latest onProgress call, the percent, so the
                    // test can check the final value.
                    if (method.getName().equals("onProgress")) percent[0] = (int) args[3];
                    return null;
                }));
        client.setAccessKey("AKIDEXAMPLE");
        client.setSecretKey("secret");
        client.setContainer("bucket");
        client.setVersion("us-east-1");
        client.setObjectName("big.bin");
        try (S3BucketStandIn s3 = new S3BucketStandIn(dir.toFile(), "us-east-1")) {
            // Points the client at the local server only while the download runs.
            Environment.setVariable("AWS_ENDPOINT_URL_S3", s3.getEndpoint());
            assertEquals(22_000_000, client.download().length);
        } finally {
            // Cleared in finally, so the setting does not outlive this test even when the download
            // throws.
            Environment.setVariable("AWS_ENDPOINT_URL_S3", null);
        }
        assertEquals(100, percent[0]);
    }
}
