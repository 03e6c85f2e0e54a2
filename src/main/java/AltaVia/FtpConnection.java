/*
 * Runs one FTP control session: each line goes through onLine, which serves USER, PASS, QUIT, NOOP
 * and SYST to anyone and every other command only after a successful login. For those commands the
 * argument is made into an absolute remote path against cwd by resolve, then mapped by toLocal to
 * a file under the user's root directory, or to null outside it. LIST, RETR and STOR go through
 * openData, which uses the address set by PORT or the listener opened by PASV, each for one
 * transfer only. MODE Z wraps the data streams in deflate and inflate.
 */
package AltaVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A client session of FtpServer: interprets its FTP commands and serves the user's folder over passive or active
 * data connections, deflated in MODE Z.
 */
public class FtpConnection extends TcpConnection {

  /**
   * The line break of the replies.
   */
  public String newLine = "\r\n";

  private final FtpServer ftp;
  private String address;
  private String localAddress;
  private int localPort;
  private int serverPort;
  /**
   * Buffer size for uploads (STOR) reads; dataOutBufferSize is the one for downloads (RETR), 1 MiB
   * and 256 KiB by default.
   */
  private int dataInBufferSize = 1048576;
  private int dataOutBufferSize = 262144;
  /**
   * In seconds; openData multiplies it by 1000 for both connect and accept.
   */
  private int timeout;
  private Object sslSettings;
  private Object securityContext;
  private Object config;
  private boolean requireReuseSsl;
  /**
   * Null means not logged in; PASS reads it right after ftp.authenticate succeeds, so it must be
   * set by then.
   */
  private FtpUser user;
  private String userName;
  /**
   * Always an absolute path with "." and ".." already removed, as resolve returns it.
   */
  private String cwd = "/";
  /**
   * Listener opened by PASV; closed after one accept, by PORT, by a new PASV, or by disconnect.
   */
  private ServerSocket passive;
  /**
   * The client's address of PORT, which the next data connection is opened to.
   */
  private InetSocketAddress active;
  /**
   * Set by MODE Z, cleared by MODE S; read by input and output.
   */
  private boolean deflate;

  public FtpConnection(FtpServer server, Socket sock, Object securityContext, String address) {
    super(server, sock);
    this.ftp = server;
    this.securityContext = securityContext;
    this.address = address;
  }

  public String getClientHost() {
    return socket.getInetAddress().getHostAddress();
  }

  public int getClientPort() {
    return socket.getPort();
  }

  public String getClientAddress() {
    return address;
  }

  public FtpUser getUser() {
    return user;
  }

  public void setUser(FtpUser val) {
    this.user = val;
  }

  public void setAddress(String val) {
    this.address = val;
  }

  public void setLocalAddress(String val) {
    this.localAddress = val;
  }

  public void setLocalPort(int val) {
    this.localPort = val;
  }

  public void setServerPort(int val) {
    this.serverPort = val;
  }

  public void setDataInBufferSize(int val) {
    this.dataInBufferSize = val;
  }

  public void setDataOutBufferSize(int val) {
    this.dataOutBufferSize = val;
  }

  /**
   * The seconds to wait for the client's data connection; 0 waits for ever.
   */
  public void setTimeout(int val) {
    this.timeout = val;
  }

  public void setSslSettings(Object val) {
    this.sslSettings = val;
  }

  public void setConfig(Object val) {
    this.config = val;
  }

  public void setRequireReuseSsl(boolean val) {
    this.requireReuseSsl = val;
  }

  /**
   * Whether the greeting waits for a TLS handshake; never, as implicit TLS is not served.
   */
  public boolean isDelayed() {
    return false;
  }

  /**
   * Sends a reply line; code -1 sends the text as it is.
   */
  public void sendReply(int code, String text) {
    try {
      // For example sendReply(230, "User x logged in.") sends "230 User x logged in." and the line
      // break; a failed send ends the whole session.
      send((code == -1 ? "" : code + " ") + text + newLine);
    }
    catch (IOException e) {
      disconnect();
    }
  }

  @Override
  public void disconnect() {
    // Closes any PASV listener first, so its port is not left open after the session ends.
    closePassive();
    super.disconnect();
  }

  @Override
  protected void onLine(String line) {
    // The command is the text before the first space, upper-cased; the argument is the rest as it
    // is, "" when there is no space, so "retr a b.txt" gives RETR and "a b.txt".
    int sp = line.indexOf(' ');
    String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
    String arg = sp < 0 ? "" : line.substring(sp + 1);
    try {
      switch (cmd) {
        case "USER":
          userName = arg;
          // A new USER logs the session out until its PASS succeeds.
          user = null;
          sendReply(331, "Password required for " + arg + ".");
          return;
        case "PASS":
          if (userName == null) {
            sendReply(503, "Login with USER first.");
          }
          else if (ftp.authenticate(this, userName, arg)) {
            String home = user.getHomeDirectory();
            // Resets cwd first so a relative home directory resolves from "/" and not from the
            // previous user's directory.
            cwd = "/";
            cwd = resolve(home == null || home.isEmpty() ? user.getRemoteRootDir() : home);
            sendReply(230, "User " + userName + " logged in.");
          }
          else {
            sendReply(530, "Login incorrect.");
          }
          return;
        case "QUIT":
          sendReply(221, "Goodbye.");
          disconnect();
          return;
        case "NOOP":
          sendReply(200, "NOOP command successful.");
          return;
        case "SYST":
          sendReply(215, "UNIX Type: L8");
          return;
        default:
          if (user == null) {
            sendReply(530, "Please login with USER and PASS.");
            return;
          }
      }
      // Even PWD, TYPE and PASV resolve the argument; an empty one resolves to cwd. user is not
      // null here, as toLocal needs.
      String path = resolve(arg);
      File file = toLocal(path);
      switch (cmd) {
        case "PWD":
          sendReply(257, "\"" + cwd + "\" is the current directory.");
          break;
        case "CWD":
          if (file != null && file.isDirectory()) {
            cwd = path;
            sendReply(250, "CWD command successful.");
          }
          else {
            sendReply(550, arg + ": No such directory.");
          }
          break;
        case "TYPE":
          sendReply(200, "Type set to " + arg + ".");
          break;
        case "PASV":
          active = null;
          enterPassiveMode();
          break;
        case "PORT":
          if (!ftp.isAllowActiveMode()) {
            sendReply(500, "Active mode is not allowed.");
            break;
          }
          try {
            String[] hp = arg.split(",");
            active = new InetSocketAddress(String.join(".", Arrays.copyOf(hp, 4)), Integer.parseInt(hp[4].trim()) * 256 + Integer.parseInt(hp[5].trim()));
            // Only the host of the control connection is accepted as the data address.
            if (!socket.getInetAddress().equals(active.getAddress())) {
              active = null;
              sendReply(500, "Illegal PORT command.");
              break;
            }
            closePassive();
            sendReply(200, "PORT command successful.");
          }
          catch (RuntimeException e) {
            sendReply(501, "Syntax error in PORT arguments.");
          }
          break;
        case "MODE":
          // && binds tighter than ||, so S is always accepted and Z only when the server allows
          // compression.
          if (arg.equalsIgnoreCase("S") || arg.equalsIgnoreCase("Z") && ftp.isAllowCompression()) {
            deflate = arg.equalsIgnoreCase("Z");
            sendReply(200, "Mode set to " + arg + ".");
          }
          else {
            sendReply(504, "Mode " + arg + " not supported.");
          }
          break;
        case "LIST":
          // "LIST -la /pub" lists /pub; "LIST -la" alone lists cwd.
          if (arg.startsWith("-")) {
            // skip the options of "LIST -la [path]"
            path = resolve(arg.indexOf(' ') < 0 ? "" : arg.substring(arg.indexOf(' ') + 1));
            file = toLocal(path);
          }
          if (file == null || !file.exists()) {
            sendReply(550, arg + ": No such file or directory.");
          }
          else {
            // The listing is encoded with the connection's encoding field.
            sendData(listing(file).getBytes(encoding));
          }
          break;
        case "RETR":
          if (file == null || !file.isFile()) {
            sendReply(550, arg + ": No such file.");
          }
          else {
            transfer(file, false);
          }
          break;
        case "STOR":
          // A file that does not exist yet may be stored; only directories and paths outside the
          // root are refused here.
          if (file == null || file.isDirectory()) {
            sendReply(550, arg + ": Cannot write the file.");
          }
          else if (file.exists() && !ftp.isAllowOverwrite()) {
            sendReply(550, arg + ": The file already exists.");
          }
          else {
            transfer(file, true);
          }
          break;
        case "DELE":
          // Only regular files are deleted; directories get 550.
          if (file != null && file.isFile() && file.delete()) {
            sendReply(250, "DELE command successful.");
          }
          else {
            sendReply(550, arg + ": Cannot delete the file.");
          }
          break;
        case "MKD":
          // mkdir creates one level, so it fails when the parent is missing or the path already
          // exists.
          if (file != null && file.mkdir()) {
            sendReply(257, "\"" + path + "\" directory created.");
          }
          else {
            sendReply(550, arg + ": Cannot create the directory.");
          }
          break;
        default:
          sendReply(502, cmd + ": Command not implemented.");
      }
    }
    catch (IOException e) {
      // Failures while opening or using a data connection, including an accept that times out, are
      // answered 451 and the session goes on.
      sendReply(451, "Requested action aborted: " + e.getMessage());
    }
  }

  /**
   * The remote path of arg, from the current directory, with "." and ".." taken out.
   */
  private String resolve(String arg) {
    ArrayList<String> parts = new ArrayList<>();
    // With cwd "/a/b", "../c/./d" gives a, b, back to a, then c and d: "/a/c/d". ".." at the top
    // stays at "/", and an argument starting with "/" ignores cwd.
    for (String part : ((arg.startsWith("/") ? "" : cwd + "/") + arg).split("/")) {
      if (part.equals("..")) {
        if (!parts.isEmpty()) {
          parts.remove(parts.size() - 1);
        }
      }
      else if (!part.isEmpty() && !part.equals(".")) {
        parts.add(part);
      }
    }
    return "/" + String.join("/", parts);
  }

  /**
   * The local file of a remote path: the user's remote root directory maps to their root directory; null outside it.
   */
  private File toLocal(String path) {
    // With remote root "/home", "/home/x" maps to root directory plus "/x", while "/homex" does
    // not match since the prefix must end in "/". A root of "/" becomes "" so every path matches.
    String root = resolve(user.getRemoteRootDir());
    if (root.equals("/")) {
      root = "";
    }
    if (!path.equals(root) && !path.startsWith(root + "/")) {
      return null;
    }
    return new File(user.getRootDirectory(), path.substring(root.length()));
  }

  /**
   * Unix style "ls -l" lines of a directory's entries, or of one file.
   */
  private String listing(File file) {
    File[] files = file.isDirectory() ? file.listFiles() : new File[] { file };
    Arrays.sort(files);
    StringBuilder lines = new StringBuilder();
    // 183 days: entries newer than that show the time, older ones the year, as "ls -l" does.
    long halfYearAgo = System.currentTimeMillis() - 183L * 24 * 3600 * 1000;
    for (File f : files) {
      String time = new SimpleDateFormat(f.lastModified() > halfYearAgo ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US).format(new Date(f.lastModified()));
      // Link count, owner and group are fixed; the size is right-aligned in 12 columns.
      lines.append(String.format(Locale.US, "%s 1 ftp ftp %12d %s %s\r\n", f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--", f.length(), time, f.getName()));
    }
    return lines.toString();
  }

  private void enterPassiveMode() throws IOException {
    closePassive();
    InetAddress bindAddress = InetAddress.getByName(localAddress);
    int first = -1;
    // Asks the server for ports until one binds; first keeps the first port that failed, so seeing
    // it again means the range has come round with none free, and port 0 also stops the loop, each
    // with 425.
    while (passive == null) {
      int port = ftp.getNextPassivePort();
      try {
        passive = new ServerSocket(port, 1, bindAddress);
      }
      catch (IOException e) {
        if (port == 0 || port == first) {
          sendReply(425, "Cannot open a passive data connection.");
          return;
        }
        if (first < 0) {
          first = port;
        }
      }
    }
    // A configured passive address replaces the bound local address in the reply.
    String host = ftp.getPassiveModeAddress().isEmpty() ? localAddress : ftp.getPassiveModeAddress();
    int port = passive.getLocalPort();
    // The port goes as high and low byte: 50001 is sent as 195,81, since 195 * 256 + 81 = 50001.
    sendReply(227, "Entering Passive Mode (" + host.replace('.', ',') + "," + (port >> 8) + "," + (port & 255) + ").");
  }

  private void closePassive() {
    if (passive != null) {
      try {
        passive.close();
      }
      catch (IOException e) {
        // already closed
      }
      passive = null;
    }
  }

  private void sendData(byte[] data) throws IOException {
    Socket dataSock = openData();
    if (dataSock != null) {
      // Closing the stream finishes the deflate stream in MODE Z, so 226 is only sent after all
      // data is flushed and the socket closed.
      try (dataSock; OutputStream out = output(dataSock)) {
        out.write(data);
      }
      sendReply(226, "Transfer complete.");
    }
  }

  /**
   * Copies a file to the data connection, or the data connection to the file when upload is set.
   */
  private void transfer(File file, boolean upload) throws IOException {
    Socket dataSock = openData();
    if (dataSock == null) {
      return;
    }
    try (dataSock; InputStream in = upload ? input(dataSock) : new FileInputStream(file);
        OutputStream out = upload ? new FileOutputStream(file) : output(dataSock)) {
      byte[] buffer = new byte[upload ? dataInBufferSize : dataOutBufferSize];
      // Copies until read returns no more bytes; lastActivity is refreshed on each chunk so a long
      // transfer counts as activity on the session.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
        lastActivity = System.currentTimeMillis();
      }
    }
    sendReply(226, "Transfer complete.");
  }

  private InputStream input(Socket dataSock) throws IOException {
    return deflate ? new InflaterInputStream(dataSock.getInputStream()) : dataSock.getInputStream();
  }

  private OutputStream output(Socket dataSock) throws IOException {
    return deflate ? new DeflaterOutputStream(dataSock.getOutputStream()) : dataSock.getOutputStream();
  }

  /**
   * Connects to the client's address of PORT, or accepts the client's passive data connection; replies 425 and
   * returns null when neither PORT nor PASV came first.
   */
  private Socket openData() throws IOException {
    if (passive == null && active == null) {
      sendReply(425, "Use PORT or PASV first.");
      return null;
    }
    // 150 goes out before connecting, so the client knows to connect or accept.
    sendReply(150, "Opening data connection.");
    // PORT wins over PASV; its address is cleared so each PORT serves one transfer.
    if (active != null) {
      InetSocketAddress to = active;
      active = null;
      Socket dataSock = new Socket();
      // A timeout of 0 makes both connect and accept wait without limit.
      dataSock.connect(to, timeout * 1000);
      return dataSock;
    }
    try {
      passive.setSoTimeout(timeout * 1000);
      return passive.accept();
    }
    finally {
      // The listener is closed whether accept succeeds or times out, so every transfer needs a new
      // PASV.
      closePassive();
    }
  }
}
