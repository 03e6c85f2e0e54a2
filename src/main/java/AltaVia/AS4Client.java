/*
 * Adapts the general messaging client for AS4 exchanges. It records the header text of each
 * outgoing request and answers get and set calls for its own options, passing any other option to
 * the base client. It can also rebuild a response from a saved file: it takes the header block
 * from the file or from preset ResponseHeaders, then parses headers, body and response data in
 * that order. Parser events go to the owner when the owner implements AS4EventListener.
 */
package AltaVia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AS4Client extends MessagingClient
{
	/**
	 * Stays null unless the owner implements AS4EventListener; while it is null, every event
	 * override that reaches a listener does nothing there.
	 */
	private AS4EventListener listener=null;
	private String postToFile=null;
	private boolean includeHeaders=true;
	/**
	 * Holds the header text of the most recent request and can only be read, through the
	 * MessageHeaders option.
	 */
	private String messageHeaders=null;
	private String responseFile=null;
	private String responseHeaders=null;

	public AS4Client(Object owner,Object inetObject)
	{
		super("AS4Client",owner,inetObject);
		if(owner instanceof AS4EventListener)
			listener=(AS4EventListener)owner;
	}
	
	@Override
	protected ClientResponse sendRequest(RequestMessage requestMessage, RequestProperties requestProps, int requestId, int passId)
	{
		// The headers are saved before the base send runs, so a MessageHeaders query matches the
		// request just sent even if sending fails.
		messageHeaders=requestProps.getHeaderText();
		response=super.sendRequest(requestMessage, requestProps, requestId, passId);
		return response;
	}

	/**
	 * Headers must be parsed before the body so the body parser can use them; only then is the
	 * combined response data processed.
	 */
	private void reloadResponse()
	{
		parseResponseHeaders();
		parseResponseBody();
		processResponse(getResponseData());
	}

	@Override
	protected String config(PropertyRequest prop) throws JoseException
	{
		// Each branch returns the current value on a query and stores the new value on a set; a
		// set ends at the shared return of "".
		if(prop.is("AuthScheme"))
			if(prop.isQuery()) return this.getAuthScheme() + ""; else this.setAuthScheme(prop.getInt());
		else
		if(prop.is("User"))
			if(prop.isQuery()) return this.getUser() + ""; else this.setUser(prop.getString());
		else
		if(prop.is("Password"))
			if(prop.isQuery()) return this.getPassword() + ""; else this.setPassword(prop.getString());
		else
		if(prop.is("PostToFile"))
			if(prop.isQuery()) return this.postToFile; else this.postToFile = prop.getString();
		else 
		if(prop.is("IncludeHeaders"))
			if(prop.isQuery()) return this.includeHeaders ? "True" : "False"; else this.includeHeaders = prop.getBoolean();
		else
		if(prop.is("MessageHeaders") && prop.isQuery())
			return this.messageHeaders;
		else
		if(prop.is("ResponseHeaders"))
		{
			if(prop.isQuery()) return this.responseHeaders; else this.responseHeaders = prop.getString();
		}
		else
		if(prop.is("ResponseFile"))
		{
			if(prop.isQuery()) return this.responseFile;
			else
			{
				InputStream responseIn=null;
				this.responseFile = prop.getString();
				try
				{
					responseIn = new FileInputStream(this.responseFile);
					// The file is scanned for a header block only when ResponseHeaders is empty; a
					// preset value is used as given, and the whole file is then read as body.
					if(StringUtils.isNullOrEmpty(this.responseHeaders))
					{
				
						String line="";
						this.responseHeaders = "";
						// Each non-empty line read is added with CRLF, and the first empty line
						// ends the header block, so the stream is left at the start of the body.
						// For example, two header lines and a blank line give two CRLF-ended
						// lines, and the body follows.
						do {
							line = this.readHeaderLine(responseIn);
							if(line.length() > 0)
							{
								this.responseHeaders += line + "\r\n";
							}
							else
								break;
						}
						while(responseIn.available() > 0);
					}

					this.loadResponseHeaders(this.responseHeaders);
					// The body parser reads from responseStream, so the stream must be set before
					// reloadResponse runs.
					responseStream=responseIn;
					reloadResponse();
				}
				catch(Exception ex)
				{
					// Any failure in reading or parsing, including a missing file, is rethrown as
					// a JoseException.
					throw new JoseException(ex);
				}
				finally
				{
					// The file stream is closed once loading ends or fails, and an error while
					// closing is ignored.
					if(responseIn!=null)
					{
						try
						{
							responseIn.close();
						}
						catch(IOException exx) {}
					}
				}
			}
		}
		else
			return super.config(prop);
			
		return "";
	}

	@Override
	protected void onHeadersParsed()
	{
		super.onHeadersParsed();
	}

	@Override
	protected void onBodyParsed()
	{
		super.onBodyParsed();
	}

	//listener events
	@Override
	public void onHeader(String paramName, String paramValue)
	{
		// The base handler runs before the listener hears of the header, while the attachment
		// events below notify the listener first.
		super.onHeader(paramName,paramValue);
		if(this.listener!=null) this.listener.fireHeader(paramName,paramValue);
	}

	@Override
	public void onAttachment(String ID, String attachmentPath, String header, String remoteFile)
	{
		if(this.listener!=null) this.listener.fireAttachment(ID,attachmentPath,header, remoteFile);
		super.onAttachment(ID, attachmentPath,header, remoteFile);
	}

	@Override
	public void onAttachmentData(String ID, String logFile, String mimeType, byte[] aStream)
	{
		if(this.listener!=null) this.listener.fireAttachmentData(ID, logFile, mimeType, aStream);
		super.onAttachmentData(ID, logFile, mimeType, aStream);
	}

	@Override
	public void onMessageStart(int messageType, String name)
	{
		// Message, error, parameter, reference, flag and info events go only to the listener and
		// never reach the base class.
		if(this.listener!=null) this.listener.fireMessageStart(messageType, name);
	}

	@Override
	public void onMessageData(int messageType, String xml)
	{
		if(this.listener!=null) this.listener.fireMessageData(messageType, xml);
	}

	@Override
	public void onMessageEnd(int messageType)
	{
		if(this.listener!=null) this.listener.fireMessageEnd(messageType);
	}

	@Override
	public void onError(int errorCode, String message)
	{
		if(this.listener!=null) this.listener.fireError(errorCode, message);
	}

	@Override
	public void onParameter(String paramName, String paramEncType)
	{
		if(this.listener!=null) this.listener.fireParameter(paramName,paramEncType);
	}

	@Override
	public void onReference(String referenceID, String htmlPart, String plainTextPart, String remoteFile, String logFile, boolean flag)
	{
		if(this.listener!=null) this.listener.fireReference(referenceID, htmlPart, plainTextPart, remoteFile, logFile, flag);
	}

	@Override
	public void onFlags(int flags)
	{
		if(this.listener!=null) this.listener.fireFlags(flags);
	}

	@Override
	public void onMessageInfo(int messageType, long uid, int nflags, byte[] idate)
	{
		if(this.listener!=null) this.listener.fireMessageInfo(messageType, uid, nflags, idate);
	}

	@Override
	public void onParameters(String eventLink, String[] paramName, String paramEncType,	boolean[] flag)
	{
		if(this.listener!=null) this.listener.fireParameters(eventLink, paramName, paramEncType, flag);
	}
}
