/*
 * Opens the body stream of a servlet request passed as an untyped token.
 */
package AltaVia;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

class HttpRequestStreams {

	public static InputStream openRequestStream(Object sourceToken) throws IOException {
		return ((HttpServletRequest)sourceToken).getInputStream();
	}
}
