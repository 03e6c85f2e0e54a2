/*
 * Declares logging sinks that take a level or a category together with different sets of details,
 * such as client address, user, file, port and message, plus one method that writes a plain line
 * and one that flushes the log.
 */
package AltaVia;

public interface FtpServerLogger {
    void logCode(int level, String category);
    void logDetail(int level, String category, int line, String message, String clientAddress, String user, String file, int port);
    void logPair(String category, String message);
    void logTriple(String category, String clientAddress, String port);
    void logWarning(String category, String clientAddress, String file);
    void logQuad(String category, String clientAddress, String user, String connectionInfo);
    void logLine(String message);
    void flushLog();
    void logEntry(String file, String function, int requiredLength, String actualLength);
    void logNotice(String intermediatePath, String partialPath, int endpointIndex, String endpointName);
    void logError(String clientAddress, String user, String file);
    void logDebug(String user, String clientAddress, String file, String message);
}
