/*
 * Declares callbacks for file events, file transfers, file data with its encoding, and file lists
 * with a destination folder.
 */
package AltaVia;

public interface FtpFileListener {
	void onFileEvent(String event, String fileName);

	void onFileTransfer(String transferId, String operation, String localPath, String remotePath);

	void onFileData(String operation, String filePath, String encoding, byte[] data);
	
	void onFileList(String listId, String[] list, String destFolder, boolean[] overwrite);
}
