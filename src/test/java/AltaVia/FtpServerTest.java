/*
 * Runs an FtpServer on loopback against a commons-net FTPClient, with the test instance itself
 * acting as the server's event sink: every login attempt reaches onRecord, which decides whether
 * to accept it and points the served root at a per-test temporary folder. Each test builds a fresh
 * server on port 0 and reaches it through connect or login. stop then disconnects the client
 * before stopping the server. Settings passed through config change behaviour both before start
 * and in the middle of a session. Results are checked through FTP reply codes and also by reading
 * the folder directly.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FtpServer serving a folder on loopback to a commons-net client; the test is the server's owner. */
class FtpServerTest implements FtpServerEvents {

  /**
   * JUnit makes a new empty folder for each test; it is the root that every accepted session sees
   * as "/".
   */
  @TempDir
  File root;
  FtpServer server;
  /**
   * JUnit builds a new instance per test method, so each test gets its own client.
   */
  FTPClient client = new FTPClient();

  @Override
  public void onRecord(String connectionId, String clientHost, int clientPort, String userName, String password, String[] rootDirectory, String[] homeDirectory, boolean[] accept) {
    // The String and boolean parameters are one-element arrays used as out-parameters; only the
    // pair u/pw is accepted, and the root is set even for refused attempts.
    accept[0] = userName.equals("u") && password.equals("pw");
    rootDirectory[0] = root.getPath();
  }

  @BeforeEach
  void create() {
    server = new FtpServer(this, null);
    // Port 0 lets the system pick a free port; callers read the bound number back with
    // getServerPort after start.
    server.setServerPort(0);
  }

  @AfterEach
  void stop() throws IOException {
    // Tests that never connect leave the client unconnected, and then disconnecting is skipped.
    if (client.isConnected()) {
      client.disconnect();
    }
    server.stop();
  }

  private void connect() throws IOException {
    // Starts the server without logging in, so tests can inspect the greeting or the replies given
    // before login.
    server.start();
    client.connect("127.0.0.1", server.getServerPort());
  }

  private void login() throws IOException {
    connect();
    assertTrue(client.login("u", "pw"));
    // In passive mode the client opens each data connection; binary type keeps stored and
    // retrieved bytes unchanged instead of converting line endings.
    client.enterLocalPassiveMode();
    client.setFileType(FTP.BINARY_FILE_TYPE);
  }

  @Test
  void greets() throws IOException {
    connect();
    // With no WelcomeMessage set, the greeting is a single 220 line.
    assertArrayEquals(new String[] { "220 IPWorks FTP Server 2024" }, client.getReplyStrings());
  }

  @Test
  void greetsWithTwoLines() throws IOException {
    server.config("WelcomeMessage=Hi\nAll");
    connect();
    // A newline in WelcomeMessage makes the greeting a multi-line reply: every line but the last
    // is prefixed 220-, and the last is prefixed 220 and a space.
    assertArrayEquals(new String[] { "220-Hi", "220 All" }, client.getReplyStrings());
  }

  @Test
  void logsInOnlyWhenTheOwnerAccepts() throws IOException {
    connect();
    // Before login, commands are refused with 530, and so is a login with a wrong password.
    assertFalse(client.changeWorkingDirectory("/"));
    assertEquals(530, client.getReplyCode());
    assertFalse(client.login("u", "wrong"));
    assertEquals(530, client.getReplyCode());
    assertTrue(client.login("u", "pw"));
    assertEquals("/", client.printWorkingDirectory());
  }

  @Test
  void makesAndChangesDirectories() throws IOException {
    login();
    assertTrue(client.makeDirectory("docs"));
    assertTrue(new File(root, "docs").isDirectory());
    assertTrue(client.changeWorkingDirectory("docs"));
    assertEquals("/docs", client.printWorkingDirectory());
    assertFalse(client.changeWorkingDirectory("missing"));
    // Three levels up from /docs cannot leave the served root, so the path stops at "/".
    assertTrue(client.changeWorkingDirectory("../../.."));
    assertEquals("/", client.printWorkingDirectory());
    FTPFile[] files = client.listFiles();
    assertEquals(1, files.length);
    assertEquals("docs", files[0].getName());
    assertTrue(files[0].isDirectory());
  }

  @Test
  void storesListsRetrievesAndDeletesInPassiveMode() throws IOException {
    int port;
    // A free port is found by binding and closing a socket; its number then starts a three-port
    // passive range, port to port+2.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server.config("PassiveModePortRange=" + port + "-" + (port + 2));
    login();
    assertTrue(client.storeFile("a.txt", new ByteArrayInputStream("hello".getBytes())));
    assertEquals("hello", Files.readString(root.toPath().resolve("a.txt")));
    int passivePort = client.getPassivePort();
    // The port the server advertised for the last passive transfer must fall inside that range.
    assertTrue(passivePort >= port && passivePort <= port + 2, "passive port " + passivePort);
    FTPFile[] files = client.listFiles();
    assertEquals("a.txt", files[0].getName());
    // 5 is the byte length of "hello".
    assertEquals(5, files[0].getSize());
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    assertTrue(client.retrieveFile("a.txt", got));
    assertEquals("hello", got.toString());
    assertTrue(client.deleteFile("a.txt"));
    assertFalse(new File(root, "a.txt").exists());
    // Once the file is deleted, it is reported missing with 550.
    assertFalse(client.retrieveFile("a.txt", got));
    assertEquals(550, client.getReplyCode());
  }

  @Test
  void storesListsAndRetrievesInActiveModeWhenAllowed() throws IOException {
    login();
    client.enterLocalActiveMode();
    assertTrue(client.storeFile("a.txt", new ByteArrayInputStream("hello".getBytes())));
    assertEquals("a.txt", client.listFiles()[0].getName());
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    assertTrue(client.retrieveFile("a.txt", got));
    assertEquals("hello", got.toString());
    assertEquals(500, client.port(InetAddress.getByName("127.0.0.2"), 2121));
    // Changed mid-session, this setting makes the next active-mode transfer fail with 500.
    server.config("AllowActiveMode=false");
    assertFalse(client.retrieveFile("a.txt", got));
    assertEquals(500, client.getReplyCode());
  }

  @Test
  void deflatesInModeZ() throws IOException {
    byte[] data = new byte[100000];
    new Random(7).nextBytes(data);
    // Seed 7 fixes the random bytes; the first half is overwritten with 'a', so the data holds
    // both a highly compressible part and a barely compressible part.
    Arrays.fill(data, 0, 50000, (byte) 'a');
    login();
    // Block mode is refused while deflate mode (MODE Z) is accepted; the round trip must then
    // reproduce every byte in both directions.
    assertFalse(client.setFileTransferMode(FTP.BLOCK_TRANSFER_MODE));
    assertTrue(client.setFileTransferMode(FTP.DEFLATE_TRANSFER_MODE));
    assertTrue(client.storeFile("a.bin", new ByteArrayInputStream(data)));
    assertArrayEquals(data, Files.readAllBytes(root.toPath().resolve("a.bin")));
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    assertTrue(client.retrieveFile("a.bin", got));
    assertArrayEquals(data, got.toByteArray());
    server.config("AllowCompression=false");
    // With compression turned off, MODE Z is refused.
    assertFalse(client.setFileTransferMode(FTP.DEFLATE_TRANSFER_MODE));
  }

  @Test
  void overwritesOnlyWhenAllowed() throws IOException {
    Files.writeString(root.toPath().resolve("a.txt"), "old");
    server.config("AllowOverwrite=false");
    login();
    // With overwriting off, storing over an existing file fails with 550 and leaves the old
    // content in place.
    assertFalse(client.storeFile("a.txt", new ByteArrayInputStream("new".getBytes())));
    assertEquals(550, client.getReplyCode());
    assertEquals("old", Files.readString(root.toPath().resolve("a.txt")));
    server.config("AllowOverwrite=true");
    assertTrue(client.storeFile("a.txt", new ByteArrayInputStream("new".getBytes())));
    assertEquals("new", Files.readString(root.toPath().resolve("a.txt")));
  }

  @Test
  void closesAnIdleConnection() throws Exception {
    server.setDefaultIdleTimeout(1);
    login();
    // The idle timeout is set to 1 and the test waits 3000 ms, leaving the server time to drop the
    // session.
    Thread.sleep(3000);
    assertTrue(server.connections.isEmpty());
    // The server has closed the control connection, so the client's next command fails.
    assertThrows(FTPConnectionClosedException.class, () -> client.noop());
  }

  @Test
  void refusesToCloseAnUnknownConnection() {
    ComponentException e = assertThrows(ComponentException.class, () -> server.closeConnection("nope"));
    // An unknown connection id raises ComponentException with code 202.
    assertEquals(202, e.getCode());
  }

  @Test
  void stopFreesThePortForARestart() throws IOException {
    server.start();
    int port = server.getServerPort();
    // Thirty stop/start cycles: after each stop nothing listens on the port, and each restart
    // binds the same port again.
    for (int i = 0; i < 30; i++) {
      server.stop();
      assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
      server.start();
      assertEquals(port, server.getServerPort());
    }
  }
}
