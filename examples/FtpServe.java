/*
 * Serves the folder given as the first argument over FTP on the port given as the second, until
 * standard input yields a byte or ends. onRecord lets a login in only when its user and password
 * match the last two arguments, and onLog prints each server message.
 */
import AltaVia.FtpServer;
import AltaVia.FtpServerEvents;

/**
 * Serves a folder over FTP on 127.0.0.1 to one user, until Enter is pressed:
 * java -cp target/classes examples/FtpServe.java <folder> <port> <user> <password>
 */
public class FtpServe implements FtpServerEvents {

  private final String[] args;

  FtpServe(String[] args) {
    this.args = args;
  }

  @Override
  public void onRecord(String connectionId, String clientHost, int clientPort, String userName, String password, String[] rootDirectory, String[] homeDirectory, boolean[] accept) {
    // accept and rootDirectory are one-element arrays the server reads back, and the names are
    // compared case-sensitively.
    accept[0] = userName.equals(args[2]) && password.equals(args[3]);
    rootDirectory[0] = args[0];
  }

  @Override
  public void onLog(String connectionId, int logLevel, String message, String logType) {
    System.out.println(message);
  }

  public static void main(String[] args) throws Exception {
    FtpServer server = new FtpServer(new FtpServe(args), null);
    server.setServerPort(Integer.parseInt(args[1]));
    server.start();
    System.out.println("Serving " + args[0] + " at ftp://127.0.0.1:" + server.getServerPort() + "/ - press Enter to stop.");
    System.in.read();
    server.stop();
  }
}
