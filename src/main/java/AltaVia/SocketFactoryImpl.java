/*
 * Provides platform helpers for datagram sockets, file-system roots and preallocated random-access
 * files.
 */
package AltaVia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SocketFactoryImpl extends PlatformBase implements PlatformApi{

	@Override
	public boolean isReuseAddress(DatagramSocket socket) {
		// Any failure reading the option, including on a closed socket, reports false.
		try {
			return socket.getReuseAddress();
		} catch (Throwable t) {
			//ignore
			return false;
		}
	}

	@Override
	public DatagramSocket bindSocket(InetAddress address, int port, boolean reuseAddress)
			throws IOException {
		// The socket is created unbound so the reuse option is set before bind; if any step fails,
		// a plain socket bound to the same address and port is returned without that option.
		try {
			DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(reuseAddress);
			socket.bind(new InetSocketAddress(address, port));
			return socket;
		} catch (Throwable t){
			return new DatagramSocket(port, address);
		}
	}

	@Override
	public File[] listRoots() {
		return File.listRoots();
	}

	@Override
	public RandomAccessFile openFile(String localPath, long size)
			throws IOException {
		// Opened read-write and created if absent; the length is set to size, truncating or
		// extending the file, and the pointer is left at its end.
		RandomAccessFile raf = new RandomAccessFile(localPath, "rw");
		raf.seek(size);
		raf.setLength(size);
		return raf;
	}

}
