/*
 * Splits a host string of the form name@server/database and derives a case-insensitive key from
 * name and server. Each constructor calls parse, which clears every field first. The port fills
 * server only when the host has no @ part, and defaultDb fills database only when it has no /
 * part. Equality and hashing use only hostKey, so the database and letter case are ignored.
 */
package AltaVia;

/**
 * A class encapsulating the server identity.
 */
class ServerIdentity {
	String hostKey = "", hostKeyWithDb = "", name = "", server = "", database = "";

	ServerIdentity(String host) {
		parse(host, "", "");
	}

	ServerIdentity(String host, String portNumber) {
		parse(host, portNumber, "");
	}

	ServerIdentity(String host, String portNumber, String defaultDb) {
		parse(host, portNumber, defaultDb);
	}

	public void clear() {
		database = "";
		server = "";
		name = "";
		hostKeyWithDb = "";
		hostKey = "";
	}

	/**
	 * Example: parse("alpha@beta/sales", "1433", "") gives name alpha, server beta, hostKey
	 * alpha@beta and hostKeyWithDb alpha@beta/sales, while parse("alpha", "1433", "") gives
	 * hostKey alpha@1433; only the first slash splits off the database.
	 */
	public void parse(String host, String port, String defaultDb) {
		clear();
		int slashIndex = host.indexOf("/");
		if (slashIndex >= 0) {
			database = host.substring(slashIndex + 1);
			name = host.substring(0, slashIndex);
		}
		else {
			database = defaultDb;
			name = host;
		}
		int atIndex = name.indexOf("@");
		if (atIndex >= 0) {
			server = name.substring(atIndex + 1);
			name = name.substring(0, atIndex);
		}
		else {
			server = port;
		}
		if (name.length() == 0) {
			hostKey = server;
		}
		else if (server.length() == 0) {
			hostKey = name;
		}
		else {
			hostKey = name + "@" + server;
		}
		if (database.length() == 0) {
			hostKeyWithDb = hostKey;
		}
		else {
			hostKeyWithDb = hostKey + "/" + database;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServerIdentity) {
			return hostKey.equalsIgnoreCase(((ServerIdentity)obj).hostKey);
		} else if (obj instanceof String) {
			return hostKey.equalsIgnoreCase((String)obj);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return hostKey.toLowerCase().hashCode();
	}
}
