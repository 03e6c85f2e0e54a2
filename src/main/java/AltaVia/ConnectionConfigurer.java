package AltaVia;

class ConnectionConfigurer implements ClientEventListener{
  private ConnectionSettings config;
  private CloudStorageClient client;
  private EventLogger logger;

  public ConnectionConfigurer(ConnectionSettings config){
    this.config = config;
  }

  public byte[] readBytes(String connString) throws MetadataException{
    try{
      if(client == null){
        initClient();
      }
      StorageLocation cs = StorageLocation.parse(connString);
      client.setContainer(cs.getContainer());
      String version;
      try{
        version = client.requestVersion();
      }catch(Exception ex){
        //fall back to IMDS version 1
        client.config("IMDSVersion=1");
        version = client.requestVersion();
      }
      client.setVersion(version);
      client.setObjectName(cs.getObjectName());
      return client.download();
    }catch(Exception ex){
      ErrorHandler.handle(ex);
      if(logger != null){
        logger.log(0, LogCategory.CLIENT, ex);
      }
      throw ExceptionFactory.wrap(ex);
    }
  }

  public boolean isValidConnectionString(String connString){
    if(StringUtils.isNullOrEmpty(connString)){
      return false;
    }
    return StorageLocation.matches(connString, StorageLocation.PATTERN);
  }

  private void initClient() throws MetadataException{
    client = new CloudStorageClient(this);
    client.setEnabled(true);
    configureAwsEnv();
    if(!StringUtils.toBoolean(client.config("UseManagedSecurityAPI"), false)){
      client.setAuthMode(1);
    }
    client.config("DetectThreadInterrupt=true");

    if(config == null){
      return;
    }

    logger = config.getLogger();

    String firewall = config.getProperty("FirewallServer");
    if(firewall != null && firewall.length() > 0){
      client.setFirewallHost(firewall);
    }

    String firewallType = config.getProperty("FirewallType");
    if(firewallType != null && firewallType.length() > 0){
      if(!firewallType.equals("NONE")){
        client.setFirewallType(firewallType);
      }
    }

    String firewallUser = config.getProperty("FirewallUser");
    if(firewallUser != null && firewallUser.length() > 0){
      client.setFirewallUser(firewallUser);
    }

    String firewallPassword = config.getProperty("FirewallPassword");
    if(firewallPassword != null && firewallPassword.length() > 0){
      client.setFirewallPassword(firewallPassword);
    }

    String firewallPort = config.getProperty("FirewallPort");
    if(firewallPort != null && firewallPort.length() > 0){
      try{
        client.setFirewallPort(StringUtils.toInt(firewallPort, 0));
      }catch(MetadataException ex){
        if(logger != null){
          logger.log(0, LogCategory.CLIENT, ex);
        }
      }
    }

    String proxyAutoDetect = config.getProperty("ProxyAutoDetect");
    if(proxyAutoDetect != null && proxyAutoDetect.length() > 0){
      try{
        client.setProxyAutoDetect(StringUtils.toBoolean(proxyAutoDetect, false));
      }catch(MetadataException ex){
        if(logger != null){
          logger.log(0, LogCategory.CLIENT, ex);
        }
      }
    }

    String proxyAuthScheme = config.getProperty("ProxyAuthScheme");
    if(proxyAuthScheme != null && proxyAuthScheme.length() > 0){
      client.setProxyAuthScheme(proxyAuthScheme);
    }

    String proxySSLType = config.getProperty("ProxySSLType");
    if(proxySSLType != null && proxySSLType.length() > 0){
      if(proxySSLType.equals("AUTO")){
        client.setProxySSLType("AUTOMATIC");
      }else{
        client.setProxySSLType(proxySSLType);
      }
    }

    String proxyServer = config.getProperty("ProxyServer");
    if(proxyServer != null && proxyServer.length() > 0){
      client.setProxyServer(proxyServer);
    }

    String proxyUser = config.getProperty("ProxyUser");
    if(proxyUser != null && proxyUser.length() > 0){
      client.setProxyUser(proxyUser);
    }

    String proxyPassword = config.getProperty("ProxyPassword");
    if(proxyPassword != null && proxyPassword.length() > 0){
      client.setProxyPassword(proxyPassword);
    }

    String proxyPort = config.getProperty("ProxyPort");
    if(proxyPort != null && proxyPort.length() > 0){
      try{
        client.setProxyPort(StringUtils.toInt(proxyPort, 0));
      }catch(MetadataException ex){
        if(logger != null){
          logger.log(0, LogCategory.CLIENT, ex);
        }
      }
    }

    String timeout = config.getProperty("Timeout");
    if(timeout != null && timeout.length() > 0){
      try{
        client.setTimeout(StringUtils.toInt(timeout, 0) * 1000);
      }catch(MetadataException ex){
        if(logger != null){
          logger.log(0, LogCategory.CLIENT, ex);
        }
      }
    }
  }

	private void configureAwsEnv() {
		client.setServiceProvider("AMAZON_S3");
		String executionEnv = Environment.getVariable("AWS_EXECUTION_ENV", null, logger);
		if (StringUtils.isNullOrEmpty(executionEnv) || !StringUtils.contains(executionEnv, "AWS_Lambda", true)) {
			client.config("UseEC2RoleCreds=true");
		} else {
			// running in AWS Lambda: take the credentials from the environment
			client.config("UseEC2RoleCreds=false");
			String ak = Environment.getVariable("AWS_ACCESS_KEY_ID", null, logger);
			String sk =
				Environment.getVariable("AWS_SECRET_ACCESS_KEY", null, logger);
			String st = Environment.getVariable("AWS_SESSION_TOKEN", null, logger);

			client.setAccessKey(ak);
			client.setSecretKey(sk);
			client.config("SessionToken=" + st);
		}
	}

  @Override
  public void onFlag(int control){
  }

  @Override
  public void onMessage(int severity, String message){
    if(logger != null){
      logger.log(0, LogCategory.CLIENT, message);
    }
  }

  @Override
  public void onStatusArray(int code, int count, boolean[] status){
  }

  @Override
  public void onPair(String key, String value){
  }

  @Override
  public void onError(int centralID, String messageID, String parameters){
    if(logger != null){
      logger.log(5, LogCategory.CLIENT, messageID);
    }
  }

  @Override
  public void onEvent(int type, String name, String description, long timeStamp, String user, String hostUser, String truncationFlag){
  }

  @Override
  public void onProgress(int transferredDocuments, long documentNo, long totalDocuments, int percentage){
  }

  @Override
  public void onData(byte[] document_number, String name, String value, String extra, boolean[] truncationFlag){
  }

  @Override
  public void onWarning(String message){
    if(logger != null){
      logger.log(5, LogCategory.CLIENT, message);
    }
  }

  @Override
  public void onCode(int type){
  }

  @Override
  public void onBlock(int code, long position, int length, byte[] data){
  }

}
