/*
 * Looks up display text for the remoting server's messages. Each key is the source English
 * message, and each value is the text to show in its place; most values repeat the key, while a
 * later block holds Japanese wording. localize returns the stored text only for the default
 * category and falls back to the input in every other case. The static format and messageArgs
 * helpers pass the shared instance to MessageSupport and ErrorBuilder, so messages built through
 * them go through this table.
 */
package AltaVia;

import java.util.Hashtable;

public class RemotingMessages implements MessageLookup {

    /**
     * Shared table used by both static helpers; the constructor fills it once at class load.
     */
    public static RemotingMessages instance = new RemotingMessages();
    /**
     * Keys must match the caller's message text exactly, including spacing and punctuation.
     * Otherwise localize returns the input unchanged.
     */
    private Hashtable<String, String> messages = null;

    /**
     * Protected, so code outside the package and its subclasses reaches the table through instance
     * or a subclass.
     */
    protected RemotingMessages() {
        messages = new Hashtable<String, String>();
        // For entries whose value equals the key, localize gives the same text back. They still
        // fix which messages this table answers for.
        messages.put("The remoting daemon can not be started.", "The remoting daemon can not be started.");
        messages.put("The MySQL Remoting feature is only available with a server license of the {0}.", "The MySQL Remoting feature is only available with the a server license of the {0}.");
        messages.put("The TDS Remoting feature is only available with an Enterprise server license of the {0}.", "The TDS Remoting feature is only available with an Enterprise server license of the {0}.");
        messages.put("The variable name cannot be empty.", "The variable name cannot be empty.");
        messages.put("Unknown command.", "Unknown command.");
        messages.put("The connection is not open.", "The connection is not open.");
        messages.put("The database name cannot be empty.", "The database name cannot be empty.");
        messages.put("The connection string cannot be empty.", "The connection string cannot be empty.");
        messages.put("The provider prefix cannot be empty.", "The provider prefix cannot be empty.");
        messages.put("The connection cannot be null.", "The connection cannot be null.");
        messages.put("The property bag cannot be null.", "The property bag cannot be null.");
        messages.put("The SQL text cannot be null.", "The SQL text cannot be null.");
        messages.put("The procedure name cannot be null.", "The procedure name cannot be null.");
        messages.put("The function name cannot be null.", "The function name cannot be null.");
        messages.put("The parameters cannot be null.", "The parameters cannot be null.");
        messages.put("The schema database cannot be null.", "The schema database cannot be null.");
        messages.put("No database selected.", "No database selected.");
        messages.put("Database Changed.", "Database Changed.");
        messages.put("No prepared SQL statement.", "No prepared SQL statement.");
        // The embedded \r\n pairs are part of both key and value, so the caller must send the same
        // line breaks for the lookup to hit.
        messages.put("Parameters to a stored procedure must be explicitly named. Pass the variable name and value as a parameter to the stored procedure. \r\nFor example, \r\nset @param1=123 \r\ncall myproc(@param1)", "Parameters to a stored procedure must be explicitly named. Pass the variable name and value as a parameter to the stored procedure. \r\nFor example, \r\nset @param1=123 \r\ncall myproc(@param1)");
        messages.put("The type of the parameters specified is not valid.", "The type of the parameters specified is not valid.");
        messages.put("The number of parameters specified is not valid.", "The number of parameters specified is not valid.");
        // Placeholders such as {0} are kept in the value, so arguments can still be placed after
        // lookup.
        messages.put("The parameter '{0}' could not be found.", "The parameter '{0}' could not be found.");
        messages.put("Handshake is necessary for communication.", "Handshake is necessary for communication.");
        messages.put("The column index is not supported from nonquery result.", "The column index is not supported from nonquery result.");
        messages.put("The statement is not prepared.", "The statement is not prepared.");
        messages.put("No current row.", "No current row.");
        messages.put("Invalid row packet.", "Invalid row packet.");
        messages.put("Invalid column count.", "Invalid column count.");
        messages.put("Invalid packet header.", "Invalid packet header.");
        messages.put("Invalid packet size.", "Invalid packet size.");
        messages.put("Invalid handshake authentication packet, {0}.", "Invalid handshake authentication packet, {0}.");
        messages.put("The protocol version must greater than 4.1.", "The protocol version must greater than 4.1.");
        messages.put("The driver supports only version 10 of the protocol.", "The driver supports only version 10 of the protocol.");
        messages.put("Invalid authentication switch request packet", "Invalid authentication switch request packet");
        messages.put("Too many authentication plugin negotiations.", "Too many authentication plugin negotiations.");
        // Here the value differs from the key: looking up "EOF packet expected." returns "Expect
        // an EOF packet.".
        messages.put("EOF packet expected.", "Expect an EOF packet.");
        messages.put("Invalid response packet from server.", "Invalid response packet from server.");
        messages.put("No expected response packet from server.", "No expected response packet from server.");
        messages.put("Error creating handshake initialization packet.", "Error creating handshake initialization packet.");
        messages.put("Error creating EOF packet.", "Error creating EOF packet.");
        messages.put("Error creating field packet.", "Error creating field packet.");
        messages.put("Error creating data packet.", "Error creating data packet.");
        messages.put("Error creating result set header packet.", "Error creating result set header packet.");
        messages.put("Cannot list fields for table", "Cannot list fields for table");
        messages.put("The operation timed out.", "The operation timed out.");
        messages.put("Empty statement.", "Empty statement.");
        messages.put("Syntax error.", "Syntax error.");
        messages.put("The primary key must be the only criteria of SQL statement.", "The primary key must be the only criteria of SQL statement.");
        messages.put("LIKE or WHERE clause is missing.", "LIKE or WHERE clause is missing.");
        messages.put("FROM clause is missing.", "FROM clause is missing.");
        messages.put("The input parameter counts do not match.", "The input parameter counts do not match.");
        messages.put("No 'PROCEDURE' or 'FUNCTION' defines.", "No 'PROCEDURE' or 'FUNCTION' defines.");
        messages.put("The data packet cannot be null.", "The data packet cannot be null.");
        messages.put("Cannot read bytes from the stream.", "Cannot read bytes from the stream.");
        messages.put("Cannot write bytes to the stream.", "Cannot write bytes to the stream.");
        messages.put("No parser or statement.", "No parser or statement.");
        messages.put("The stream mode is expected.", "The stream mode is expected.");
        messages.put("Error creating auth switch request packet.", "Error creating auth switch request packet.");
        messages.put("The LIMIT clause for UPDATE is not supported.", "The LIMIT clause for UPDATE is not supported.");
        // Two placeholders: {0} and {1} must both survive in any replacement value.
        messages.put("The user {0} does not have the permission for {1}", "The user {0} does not have the permission for {1}");
        messages.put("Failure closing statement. Statement id: {0}, error: {1}", "Failure closing statement. Statement id: {0}, error: {1}");

        // Help texts for command-line options. Each whole sentence is the key, so rewording one
        // where it is used also requires updating this entry.
        messages.put("Display this help and exit.", "Display this help and exit.");
        messages.put("The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.", "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
        messages.put("The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.", "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
        messages.put("The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.", "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
        messages.put("The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.", "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
        // The numbers in these sentences are message text only; nothing in this class reads or
        // checks them.
        messages.put("The port number to use to listen for TCP/IP connections. The default is 3306.", "The port number to use to listen for TCP/IP connections. The default is 3306.");
        messages.put("The maximum number of allowed TCP/IP connections. The default value is 25 connections.", "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
        messages.put("The session timeout time in seconds. The default is 20.", "The session timeout time in seconds. The default is 20.");
        messages.put("The path of configuration file for the daemon.", "The path of configuration file for the daemon.");
        messages.put("The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.", "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
        messages.put("The path of the logfile.", "The path of the logfile.");
        messages.put("The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.", "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
        messages.put("The database to test the connection with. If this property is not specified, the default database is used.", "The database to test the connection with. If this property is not specified, the default database is used.");
        messages.put("Displays the NodeId of this machine.", "Displays the NodeId of this machine.");
        messages.put("Displays the version of the driver.", "Displays the version of the driver.");
        messages.put("Installs the license on this machine. This option will prompt you for the type of license and other details.", "Installs the license on this machine. This option will prompt you for the type of license and other details.");
        messages.put("Install remoting service.", "Install remoting service.");
        messages.put("Uninstall remoting service.", "Uninstall remoting service.");
        messages.put("Whether the log is recorded daily (0), weekly (1), or monthly (2). The default is daily", "Whether the log is recorded daily (0), weekly (1), or monthly (2). The default is daily");
        // Status and log lines for server start-up, connections and queries.
        messages.put("{0} remoting server starts.", "{0} remoting server starts.");
        messages.put("Local port: {0}.", "Local port: {0}.");
        messages.put("Test connection successful.", "Test connection successful.");
        messages.put("The connection string must be specified.", "The connection string must be specified.");
        messages.put("The connection string is {0}.", "The connection string is {0}.");
        messages.put("Incoming connection request from: {0}:{1}.", "Incoming connection request from: {0}:{1}.");
        messages.put("The {0} was successful: {1} results ({2} ms).", "The {0} was successful: {1} results ({2} ms).");
        messages.put("The query failed: '{0}'.", "The query failed: '{0}'.");
        messages.put("User {0} connected from {1}:{2}.", "User {0} connected from {1}:{2}.");
        messages.put("The client max packet size is {0}.", "The client max packet size is {0}.");
        messages.put("The DSN '{0}' does not exist.", "The DSN '{0}' does not exist.");
        messages.put("{0} remoting server is starting.", "{0} remoting server is starting.");
        messages.put("The remoting server can't write to the log file at '{0}'. Error: {1}.", "The remoting server can't write to the log file at '{0}'. Error: {1}.");
        messages.put("The data format of the value '{0}' is invalid for type '{1}'.", "The data format of the value '{0}' is invalid for type '{1}'.");
        messages.put("The table '{0}' doesn't exists.", "The table '{0}' doesn't exists.");
        // From here on, many values are Japanese translations while some stay English. localize
        // returns whichever text is stored.
        messages.put("The database '{0}' already exists.", "データベース'{0}'は既に存在しています。");
        messages.put("A privilege for the database '{0}' already exists.", "データベース'{0}'用の特権が既に存在しています。");
        messages.put("Unknown database '{0}'.", "不明なデータベース'{0}'。");
        messages.put("Unknown store procedure '{0}'.", "不明なストアドプロシージャ '{0}'。");
        messages.put("The packet '{0}' is not supported.", "パケット'{0}'はサポートされていません。");
        messages.put("The authentication plugin '{0}' is not supported.", "The authentication plugin '{0}' is not supported.");
        messages.put("The command '{0}' is not supported.", "コマンド'{0}'はサポートされていません。");
        messages.put("The function '{0}' is not supported.", "関数'{0}'はサポートされていません。");
        messages.put("The SQL statement '{0}' is not supported.", "SQLステートメント'{0}'はサポートされていません。");
        messages.put("The option '{0}' is not supported.", "The option '{0}' is not supported.");
        messages.put("Unrecognized keyword: '{0}'.", "未知のキーワード：'{0}'");
        messages.put("The variable '{0}' cannot be set.", "変数'{0}'を設定できません。");
        messages.put("The table '{0}' cannot be found.", "テーブル'{0}'が見つかりませんでした。");
        // The Japanese value names {1} before {0}. Placeholders are identified by index, not
        // position, so the table name still fills {1} and the column name {0}.
        messages.put("The column '{0}' cannot be found in table '{1}'.", "テーブル'{1}'に列'{0}'が見つかりませんでした。");
        messages.put("The column '{0}' cannot be found in result.", "結果に列'{0}'が見つかりませんでした。");
        // Again the value reverses the order of {0} and {1} relative to the key.
        messages.put("There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'", "SQL構文のエラーです。SQL '{1}'の正しい構文について、'{0}'の製品マニュアルをご参照ください。");
        messages.put("The index '{0}' is out of range.", "インデックス'{0}'は範囲外です。");
        messages.put("The operation '{0}' is denied by server.", "操作'{0}'はサーバーから却下されました。");
        // Three placeholders; the value keeps all of {0}, {1} and {2}.
        messages.put("Access denied for user '{0}'@'{1}'. {2}", "ユーザー'{0}'@'{1}'.{2}に対して、アクセスが却下されました。");
        messages.put("Failure executing the SQL statement '{0}', {1}.", "SQLステートメント '{0}' の実行に失敗しました、{1}。");
        // English values mixed into this block return text identical to the key.
        messages.put("Invalid username or password.", "Invalid username or password.");
        messages.put("The Charset {0} is not supported", "The Charset {0} is not supported");
        messages.put("Session for user '{0}' has timed out.", "Session for user '{0}' has timed out.");
        messages.put("Idle Tcp connection for '{0}' has timed out.", "Idle Tcp connection for '{0}' has timed out.");
        messages.put("Packet larger than {0} bytes are not supported.", "Packet larger than {0} bytes are not supported.");
        messages.put("The property 'ConnectionAttributes' must be formatted as a comma-separated list of key-value pairs, for example: Attr1:Value1,Attr2:Value2", "The property 'ConnectionAttributes' must be formatted as a comma-separated list of key-value pairs, for example: Attr1:Value1,Attr2:Value2");
        messages.put("The connection has been closed.", "The connection has been closed.");
        messages.put("The query timed out. Please specify a larger value for QueryTimeout and try again.", "The query timed out. Please specify a larger value for QueryTimeout and try again.");
        // Hashtable.put replaces an earlier value for an equal key, so adding a key that already
        // exists changes what it returns.
        messages.put("The 'Server' connection property is required.", "The 'Server' connection property is required.");
    }

    /**
     * For example, localize(DEFAULT_CATEGORY, "Unknown database '{0}'.") returns the stored
     * Japanese text. Any other category, or an unknown key, returns the input as given.
     */
    @Override
    public String localize(String category, String text) {
        String result = text;
        // Only the default category is translated. A null category throws a NullPointerException
        // here.
        if(category.equals(MessageSupport.DEFAULT_CATEGORY)) {
            // Hashtable.get throws NullPointerException on a null key, so text must not be null
            // when the category is the default.
            String translated = messages.get(text);
            // A null or empty stored value falls back to the original text.
            if(!StringUtils.isNullOrEmpty(translated)) result = translated;
        }
        return result;
    }

    /**
     * Passes the shared instance as the lookup, so the message is looked up in this table.
     */
    static public String format(String s, Object... args) {
        return MessageSupport.format(instance, s, args);
    }

    /**
     * Builds message arguments bound to the shared instance.
     */
    static public ErrorBuilder.MessageArgs messageArgs(String s, Object... args) {
        return new ErrorBuilder.MessageArgs().with(instance, s, args);
    }

}
