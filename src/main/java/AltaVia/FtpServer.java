package AltaVia;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A minimal FTP server.
 */
public class FtpServer extends TcpServer {

  //////////////////////////////////
  // Data Members for Properties
  //////////////////////////////////

  /**
   * A string representation of characters that is used as a newline in FTP responses.
   */
  private String newLine = "\r\n"; // String

  /**
   * The description.
   */
  private String description = ""; // String

  /**
   * The banner, or greeting, sent to clients when they connect.
   */
  private String welcomeMessage = "IPWorks FTP Server 2024"; // String

  /**
   * The default directory to use for each new user session.
   */
  private String defaultDirectory = ""; // String

  /**
   * The default root directory to use for each new user session.
   */
  private String remoteRootDir = "/"; // String

  /**
   * Controls whether files can be overwritten.
   */
  private boolean allowOverwrite = true; // boolean

  /**
   * Controls whether compression is allowed.
   */
  private boolean allowCompression = true; // boolean

  /**
   * Controls whether a client can connect to the server in Active Mode.
   */
  private boolean allowActiveMode = true; // boolean

  /**
   * The size of the buffer used for incoming data.
   */
  private int dataInBufferSize = 1048576; // int

  /**
   * The size of the buffer used for outgoing data.
   */
  private int dataOutBufferSize = 262144; // int

  /**
   * Specifies the range of ports that can be used during data transfers.
   */
  private String diPortRange = ""; // String

  /**
   * A value computed from the port range.
   */
  private int lastPassivePort = -1; // int

  /**
   * The user accounts.
   */
  private Vector accounts = new Vector();

  /**
   * Specifies the address that is sent to the client with PASV mode.
   */
  private String passiveModeAddress = ""; // String

  //////////////////////////////////
  // Data Members for Config/Socket Settings
  //////////////////////////////////

  /**
   * The value of the IncludeFiletimeAge setting.
   */
  private int includeFiletimeAge = 30; // int

  /**
   * The number of seconds a connection may be idle before it is disconnected; 0 disables the check.
   */
  private int defaultIdleTimeout = 0; // int

  /**
   * Controls whether client must reuse control SSL session to make data connection.
   */
  private boolean requireReuseSsl = true; // boolean

  //////////////////////////////////
  // Aggregation
  //////////////////////////////////

  private FtpServerEvents listener = null;

  //////////////////////////////////
  // ftp properties
  //////////////////////////////////
  
  public FtpServer(Object owner, Object config)
  {
    // Events go to the owner only when it implements FtpServerEvents. Otherwise every fire and log
    // method below does nothing.
    super(owner, config);
	if (owner instanceof FtpServerEvents) {
	  this.listener = (FtpServerEvents)owner; 
	}
	// Set after the base constructor so port 21 replaces any base default.
	super.setServerPort(21);
    this.serverMode = 2;
  }

  /**
   * The banner, or greeting, sent to clients when they connect.
   */
  public String getWelcomeMessage() {
    return welcomeMessage;
  }

  /**
   * The default root directory to use for each new user session.
   */
  public String getRemoteRootDir() {
    return remoteRootDir;
  }

  /**
   * Controls whether files can be overwritten.
   */
  public boolean isAllowOverwrite() {
    return allowOverwrite;
  }

  /**
   * Controls whether compression is allowed.
   */
  public boolean isAllowCompression() {
    return allowCompression;
  }

  /**
   * Controls whether a client can connect to the server in Active Mode.
   */
  public boolean isAllowActiveMode() {
    return allowActiveMode;
  }

  /**
   * Specifies the range of ports that can be used during data transfers.
   */
  public String getDiPortRange() {
    return diPortRange;
  }

  /**
   * The value computed from the port range.
   */
  public int getNextPassivePort() {
    // The last port handed out is kept between calls and fed back in. -1 means none has been
    // handed out yet.
    lastPassivePort = getPortFromRange(diPortRange, lastPassivePort);
    return lastPassivePort;
  }

  /**
   * Specifies the address that is sent to the client with PASV mode.
   */
  public String getPassiveModeAddress() {
    return passiveModeAddress;
  }

  /**
   * The number of seconds a connection may be idle before it is disconnected.
   */
  @Override
  public int getDefaultIdleTimeout() {
    return defaultIdleTimeout;
  }

  /**
   * The banner, or greeting, sent to clients when they connect.
   */
  public void setWelcomeMessage(String val) {
    this.welcomeMessage = val;
  }

  /**
   * Controls whether files can be overwritten.
   */
  public void setAllowOverwrite(boolean val) {
    this.allowOverwrite = val;
  }

  /**
   * Controls whether compression is allowed.
   */
  public void setAllowCompression(boolean val) {
    this.allowCompression = val;
  }

  /**
   * Controls whether a client can connect to the server in Active Mode.
   */
  public void setAllowActiveMode(boolean val) {
    this.allowActiveMode = val;
  }

  /**
   * Specifies the range of ports that can be used during data transfers.
   */
  public void setDiPortRange(String val) {
    this.diPortRange = val;
  }

  /**
   * Specifies the address that is sent to the client with PASV mode.
   */
  public void setPassiveModeAddress(String val) {
    this.passiveModeAddress = val;
  }

  /**
   * The number of seconds a connection may be idle before it is disconnected.
   */
  @Override
  public void setDefaultIdleTimeout(int val) {
    this.defaultIdleTimeout = val;
  }

  public String getDescription() {
    return description;
  }

  public int getIncludeFiletimeAge() {
    return includeFiletimeAge;
  }

  public void setIncludeFiletimeAge(int val) {
    this.includeFiletimeAge = val;
  }

  @Override
  public void setDefaultTimeout(int val) {
    // Only negative values are rejected, so zero is accepted.
    if (val < 0) {
      throw new ComponentException(202, "DefaultTimeout must be a positive value.");
    }

    super.setDefaultTimeout(val);
  }

  public void closeConnection(String connectionId) {
    // An unknown id raises ComponentException 202 rather than being ignored.
    FtpConnection session = findSession(connectionId);
    if (session == null) {
      throw new ComponentException(202, "The FTP connection \"" + connectionId + "\" does not exist.");
    }
    session.disconnect();
  }

  /* Disconnects connections that have been idle for too long */
  @Override
  public void checkIdleConnections() throws ComponentException {
    // A timeout of 0 or less skips the idle check, but the base check below still runs.
    if (defaultIdleTimeout > 0) {
      // Works on a clone of the table, and only collects ids here. Connections are closed in a
      // second pass, so the table is not changed while being walked.
      Iterator it = NetUtil.keys((Hashtable) (connections.clone()));
      long now = System.currentTimeMillis();
      String id;
      FtpConnection session;
      long diff;
      Vector connectionIDsToClose = new Vector();
      while (it.hasNext()) {
        id = it.next().toString();
        session = findSession(id);
        if (session != null) {
          diff = now - session.getLastActivity();
          // The timeout is in seconds and the activity time in milliseconds. 300 seconds becomes
          // 300000 ms.
          if (diff > defaultIdleTimeout * 1000) {
            connectionIDsToClose.add(id);
          }
        }
      }
      for (int i = 0; i < connectionIDsToClose.size(); i++) {
        String connectionID = (String) connectionIDsToClose.get(i);
        logInfo(connectionID, "The FTP connection '" + connectionID + "' has been idle for '" + defaultIdleTimeout + "' seconds and will be disconnected.");
        this.closeConnection(connectionID);
      }
    }
    super.checkIdleConnections();
  }

  public boolean authenticate(FtpConnection session, String userName, String passwordOrKey) {
    boolean[] validUser = new boolean[] { false };

    // Account names match exactly and case-sensitively, and the first match wins.
    FtpUser account = findAccount(userName);
    FtpUser user;
    if (account != null) {
      // Works on a copy, so session changes do not alter the stored account.
      user = account.copy();
      validUser[0] = account.getPassword().equals(passwordOrKey);
    }
    else {
      // An unknown user starts out rejected. The event below can still accept it, with the given
      // password recorded.
      user = new FtpUser(userName, passwordOrKey, defaultDirectory, "", 65535);
    }

    // Blank root directories fall back to the server defaults.
    if (StringUtils.isNullOrEmpty(user.getRootDirectory())) {
      user.setRootDirectory(defaultDirectory);
    }
    if (StringUtils.isNullOrEmpty(user.getRemoteRootDir())) {
      user.setRemoteRootDir(remoteRootDir);
    }
    user.setServer(this);
    // The user is attached before the event fires and removed again below if the login is
    // rejected.
    session.setUser(user);

    String[] directory = new String[] { user.getRootDirectory() };
    String[] homeDirectory = new String[] { user.getHomeDirectory() };

    // One-element arrays let the handler replace the root and home directories and change the
    // accept decision.
    fireRecord(session.getConnectionId(), session.getClientHost(), session.getClientPort(), userName, passwordOrKey, directory, homeDirectory, validUser);

    // Only non-empty values from the handler are applied.
    if (validUser[0]) {
      // valid user: apply the directories if they were changed
      if (!StringUtils.isNullOrEmpty(directory[0]))
        user.setRootDirectory(directory[0]);
      if (!StringUtils.isNullOrEmpty(homeDirectory[0]))
        user.setHomeDirectory(homeDirectory[0]);

      logInfo(session.getConnectionId(), "Set the root directory to \"" + user.getRootDirectory() + "\".");
      logInfo(session.getConnectionId(), "User " + user.getUserName() + " logged on from IP address " + session.getClientAddress() + ".");
    }
    else {
      session.setUser(null);
    }
    return validUser[0];
  }

  @Override
  protected TcpConnection createConnection(Socket connectedSock, String address) {
    // Server settings are handed to each session when it is created.
    FtpConnection session = new FtpConnection(this, connectedSock, securityContext, address);
    session.setSslSettings(this.getSslSettings());
    session.newLine = this.newLine;
    session.setLocalAddress(NetUtil.localAddress(connectedSock));
    session.setLocalPort(NetUtil.localPort(connectedSock));
    session.setServerPort(this.getServerPort());
    session.setDataInBufferSize(this.dataInBufferSize);
    session.setDataOutBufferSize(this.dataOutBufferSize);
    session.setTimeout(this.getConnectionTimeout());
    session.setEncoding(this.getEncoding());
    session.setAddress(address);
    session.setConfig(this.config);
    session.setRequireReuseSsl(this.requireReuseSsl);
    return session;
  }

  @Override
  protected void onConnectionRequest(String address, int port, boolean[] accept) {
    // The accept array is how the handler's decision returns to TcpServer.
    fireCode(address, port, accept);
  }

  @Override
  protected void onConnected(String connectionId, int code, String description) {
    FtpConnection session = findSession(connectionId);
    fireStart(session.getConnectionId());
    // The greeting is sent only for a successful connect that is not delayed.
    if (code == 0 && !session.isDelayed()) {
      String[] splitMessage = null;
      // A single-line greeting goes out as a plain "220" reply.
      if (!welcomeMessage.contains("\r") && !welcomeMessage.contains("\n")) {
        session.sendReply(220, welcomeMessage);
      }
      else {
        // CRLF and CR are first turned into LF. Every line but the last is sent as a "220-"
        // continuation, and the last closes with "220 ". "Hi\nBye" becomes "220-Hi" newLine "220
        // Bye". The code -1 is passed because the text already carries its codes.
        splitMessage = StringUtils.split(welcomeMessage.replace("\r\n", "\n").replace('\r', '\n'), "\n", false, true);
        String welcome = "";
        for (int x = 0; x < splitMessage.length - 1; x++) {
          welcome += "220-" + splitMessage[x] + newLine; // the newLine config property controls the line breaks
        }
        session.sendReply(-1, welcome + "220 " + splitMessage[splitMessage.length - 1]); // the newLine config property controls the line breaks
      }
    }

  }

  @Override
  protected void onDisconnected(String connectionId, int code, String description) {
    FtpConnection session = findSession(connectionId);
    // The message differs depending on whether a user had logged in.
    logInfo(session.getConnectionId(), (session.getUser() == null ? "TCP client disconnected. IP address " : "User " + session.getUser().getUserName() + " logged off. IP address ") + session.getClientAddress() + ".");
    fireStop(session.getConnectionId());
  }

  /**
   * Reads or writes a configuration setting.
   *
   * @param propertyNode
   *          The configuration setting to be set or read.
   *
   * @return
   *           - If doing querying the property's value.
   *           - empty string - If doing setting the property's value
   */
  @Override
  protected String handleConfig(PropertyRequest propertyNode) throws ComponentException {
    // A query returns the current value as text. A set returns "".
    if (propertyNode.is("DefaultDIInBufferSize")) {
      if (propertyNode.isQuery()) {
        return dataInBufferSize + "";
      }
      else {
        dataInBufferSize = propertyNode.getInt();
        return "";
      }
    }
    else if (propertyNode.is("DefaultDIOutBufferSize")) {
      if (propertyNode.isQuery()) {
        return dataOutBufferSize + "";
      }
      else {
        dataOutBufferSize = propertyNode.getInt();
        return "";
      }
    }
    else if (propertyNode.is("DefaultRemoteRootDir")) {
      if (propertyNode.isQuery()) {
        return getRemoteRootDir();
      }
      else {
        remoteRootDir = propertyNode.getString();
        return "";
      }
    }
    else if (propertyNode.is("RemoteRootDir")) {
      // This setting is per connection. With no session or no logged-in user, nothing changes, and
      // the method falls through to return "".
      FtpConnection session = findSession(propertyNode.getConnectionId());
      if (session != null && session.getUser() != null) {
        if (propertyNode.isQuery()) {
          return session.getUser().getRemoteRootDir();
        }
        else {
          session.getUser().setRemoteRootDir(propertyNode.getString());
        }
      }
    }
    else if (propertyNode.is("AllowActiveMode")) {
      if (propertyNode.isQuery()) {
        return isAllowActiveMode() ? "True" : "False";
      }
      else {
        setAllowActiveMode(propertyNode.getBoolean());
        return "";
      }
    }
    else if (propertyNode.is("AllowOverwrite")) {
      if (propertyNode.isQuery()) {
        return isAllowOverwrite() ? "True" : "False";
      }
      else {
        setAllowOverwrite(propertyNode.getBoolean());
        return "";
      }
    }
    else if (propertyNode.is("AllowCompression")) {
      if (propertyNode.isQuery()) {
        return isAllowCompression() ? "True" : "False";
      }
      else {
        setAllowCompression(propertyNode.getBoolean());
        return "";
      }
    }
    else if (propertyNode.is("WelcomeMessage")) {
      if (propertyNode.isQuery()) {
        return getWelcomeMessage();
      }
      else {
        setWelcomeMessage(propertyNode.getString());
        return "";
      }
    }
    else if (propertyNode.is("ConnectionBacklog")) {
      if (propertyNode.isQuery()) {
        return getConnectionBacklog() + "";
      }
      else {
        setConnectionBacklog(propertyNode.getInt());
        return "";
      }
    }
    else if (propertyNode.is("DefaultConnectionTimeout")) {
      if (propertyNode.isQuery()) {
        return getConnectionTimeout() + "";
      }
      else {
        setConnectionTimeout(propertyNode.getInt());
        return "";
      }
    }
    else if (propertyNode.is("IncludeFiletimeAge")) {
      if (propertyNode.isQuery()) {
        return getIncludeFiletimeAge() + "";
      }
      else {
        setIncludeFiletimeAge(propertyNode.getInt());
        return "";
      }
    }
    else if (propertyNode.is("DIPortRange") || propertyNode.is("PassiveModePortRange")) {
      if (propertyNode.isQuery()) {
        return getDiPortRange();
      }
      else {
        setDiPortRange(propertyNode.getString());
        return "";
      }
    }
    else if (propertyNode.is("PassiveModeAddress")) {
      if (propertyNode.isQuery()) {
        return getPassiveModeAddress();
      }
      else {
        setPassiveModeAddress(propertyNode.getString());
        return "";
      }
    }
    else if (propertyNode.is("RequireReusePISSLSessionInDI")) {
      if (propertyNode.isQuery()) {
        // Returns "true"/"false" from the boolean, unlike the "True"/"False" used above.
        return requireReuseSsl + "";
      }
      else {
        requireReuseSsl = propertyNode.getBoolean();
        return "";
      }
    }
    else {
      // Names not handled here go to TcpServer.
      return super.handleConfig(propertyNode);
    }
    return "";
  }

  // //////////////////////////////////
  // Accessible internal methods
  // //////////////////////////////////
  private FtpConnection findSession(String connectionId) {
    // convenience method
    return (FtpConnection) getConnection(connectionId);
  }

  public FtpUser findAccount(String userName) {
    // return the user record if there is a match, null otherwise
    FtpUser user;
    for (int i = 0; i < accounts.size(); i++) {
      user = (FtpUser) accounts.get(i);
      if (user.getUserName().equals(userName)) {
        return user;
      }
    }
    return null;
  }

  /**
   * Convenience method for logging 'Info' events.
   */
  private void logInfo(String connectionId, String message) {
    // Info messages are dropped when the log level is below 1.
    if (getLogLevel() >= 1) {
      logMessage(connectionId, 1, message, "Info");
    }
  }

  @Override
  protected void onError(String connectionId, int logLevel, String validationError) {
    if (listener != null) {
      listener.onError(connectionId, logLevel, validationError);
    }
  }

  public void logMessage(String connectionId, int logLevel, String message, String severity) {
    if (listener != null) {
      listener.onLog(connectionId, logLevel, message, severity);
    }
  }

  public void logWarning(String connectionId, int errorCode, String description) {
    if (listener != null) {
      listener.onWarning(connectionId, errorCode, description);
    }
  }

  public void fireListing(String line, String owner, String permissions, String[] details) {
    if (listener != null) {
      listener.onListing(line, owner, permissions, details);
    }
  }

  public void fireEvent(String eventName, String eventData1, String eventData2, boolean cancel, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onEvent(eventName, eventData1, eventData2, cancel, flags, flagValues);
    }
  }

  public void fireStatus(String reqContent, String statusCode, boolean cancel, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onStatus(reqContent, statusCode, cancel, flags, flagValues);
    }
  }

  public void fireDetail(String eventName, String statusCode, String message, boolean cancel, String[] params, String[] paramValues, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onDetail(eventName, statusCode, message, cancel, params, paramValues, flags, flagValues);
    }
  }

  public void fireChange(String directory, String resource, boolean cancel, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onChange(directory, resource, cancel, flags, flagValues);
    }
  }

  public void fireRemove(String oldValue, String newValue, boolean cancel, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onRemove(oldValue, newValue, cancel, flags, flagValues);
    }
  }

  public void fireSize(String targetName, String targetProperties, long filesize, boolean cancel, String[] params, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onSize(targetName, targetProperties, filesize, cancel, params, flags, flagValues);
    }
  }

  public void fireAccess(String accessTime, String remoteFile, boolean cancel, String[] params, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onAccess(accessTime, remoteFile, cancel, params, flags, flagValues);
    }
  }

  public void fireOwner(String owner, String permissions, boolean cancel, String[] params, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onOwner(owner, permissions, cancel, params, flags, flagValues);
    }
  }

  public void fireGroup(String group, String permissions, String remoteFile, boolean cancel, int[] flags, String[] flagValues) {
    if (listener != null) {
      listener.onGroup(group, permissions, remoteFile, cancel, flags, flagValues);
    }
  }

  public void fireFlags(String remoteFile, String flags, long size, boolean cancel, boolean preTokenFlags, boolean extra, String[] flagValues, int[] intParams, String[] stringParams) {
    if (listener != null) {
      listener.onFlags(remoteFile, flags, size, cancel, preTokenFlags, extra, flagValues, intParams, stringParams);
    }
  }

  public void fireRecord(String connectionId, String clientHost, int clientPort, String userName, String password, String[] rootDirectory, String[] homeDirectory, boolean[] accept) {
    if (listener != null) {
      listener.onRecord(connectionId, clientHost, clientPort, userName, password, rootDirectory, homeDirectory, accept);
    }
  }

  public void fireStart(String connectionId) {
    if (listener != null) {
      listener.onStart(connectionId);
    }
  }

  public void fireStop(String connectionId) {
    if (listener != null) {
      listener.onStop(connectionId);
    }
  }

  public void fireCode(String address, int port, boolean[] accept) {
    if (listener != null) {
      listener.onCode(address, port, accept);
    }
  }

  public void fireCount(String connectionId, String name, int count) {
    if (listener != null) {
      listener.onCount(connectionId, name, count);
    }
  }

  public void fireData(String connectionId, String name, int code, long position, byte[] data) {
    if (listener != null) {
      listener.onData(connectionId, name, code, position, data);
    }
  }

  public void fireRange(String connectionId, String name, int start, int end, String value) {
    if (listener != null) {
      listener.onRange(connectionId, name, start, end, value);
    }
  }

  public void fireBatch(String[] values) {
  }
}
