/*
 * Gathers platform services behind one interface: reading a datagram socket's address-reuse
 * setting, binding a datagram socket, listing the file-system roots and opening a local file for
 * random access.
 */
package AltaVia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Platform services for sockets and files.
 */
public interface PlatformApi {

	boolean isReuseAddress(DatagramSocket socket);

	DatagramSocket bindSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;

	File[] listRoots();

	RandomAccessFile openFile(String localPath, long size) throws IOException;
}
