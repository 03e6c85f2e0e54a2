/*
 * Declares callbacks an FTP component raises for log messages, directory listing lines, transfer
 * progress, renames, transfer stages, directory changes and status replies.
 */
package AltaVia;

public interface FtpEventListener {
    void onLog(int error, String msg);
    void onListing(String line, String owner, String permissions, String[] details);
    void onProgress(long bytesTransferred, int percentDone, int previousPercentDone, boolean[] cancel);
    void onRename(String oldName, String newName, String path);
    void onTransfer(String direction, String stage, String localFile, String remoteFile);
    void onDirectory(String directory);
    void onStatus(String message, String code, int replyCode);
}
