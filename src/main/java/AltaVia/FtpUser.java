package AltaVia;

/**
 * A user account of the FTP server, and the directories of its session.
 */
public class FtpUser {

  private String userName;
  private String password;
  /** The local folder that the user's remote root directory maps to. */
  private String rootDirectory;
  /** The remote directory the user starts in; empty for the remote root. */
  private String homeDirectory;
  /** The remote path that maps to the root directory. */
  private String remoteRootDir = "";
  private int permissions;
  private FtpServer server;

  public FtpUser(String userName, String password, String rootDirectory, String homeDirectory, int permissions) {
    this.userName = userName;
    this.password = password;
    this.rootDirectory = rootDirectory;
    this.homeDirectory = homeDirectory;
    this.permissions = permissions;
  }

  public FtpUser copy() {
    FtpUser user = new FtpUser(userName, password, rootDirectory, homeDirectory, permissions);
    user.remoteRootDir = remoteRootDir;
    user.server = server;
    return user;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getRootDirectory() {
    return rootDirectory;
  }

  public void setRootDirectory(String val) {
    this.rootDirectory = val;
  }

  public String getHomeDirectory() {
    return homeDirectory;
  }

  public void setHomeDirectory(String val) {
    this.homeDirectory = val;
  }

  public String getRemoteRootDir() {
    return remoteRootDir;
  }

  public void setRemoteRootDir(String val) {
    this.remoteRootDir = val;
  }

  public void setServer(FtpServer server) {
    this.server = server;
  }
}
