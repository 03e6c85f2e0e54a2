// Stand-in for an Amazon S3 bucket (a host that cannot be had here); see README.md.
package AltaVia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for Amazon S3, a host that cannot be had here: a loopback HTTP server that serves a folder, each subfolder
 * a bucket, with path-style requests: GET /bucket/key gives the file's bytes, GET /bucket?location the region the
 * stand-in was given. A missing bucket or key gives S3's 404 error.
 */
public final class S3BucketStandIn implements AutoCloseable
{
	private final HttpServer server;
	private final File root;
	private final String region;

	public S3BucketStandIn(File root, String region) throws IOException
	{
		this.root = root;
		this.region = region;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The endpoint to give the S3 client. */
	public String getEndpoint()
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceAll("^/|/$", ""), query = exchange.getRequestURI().getQuery();
		File bucket = new File(root, path.split("/")[0]), file = new File(root, path);
		byte[] body;
		int status = 200;
		if (!bucket.isDirectory() || !file.isFile() && !path.equals(bucket.getName()))
		{
			status = 404;
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + (bucket.isDirectory() ? "NoSuchKey" : "NoSuchBucket")
				+ "</Code><Message>Not found: " + path + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
		}
		else if (file.isFile())
			body = Files.readAllBytes(file.toPath());
		else if (query != null && query.startsWith("location"))
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + region
				+ "</LocationConstraint>").getBytes(StandardCharsets.UTF_8);
		else
		{
			status = 501;
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NotImplemented</Code><Message>Not served here.</Message></Error>".getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().add("Content-Type", status == 200 && file.isFile() ? "application/octet-stream" : "application/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
