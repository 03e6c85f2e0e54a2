/*
 * Wraps a CryptoClient so that callers can configure it, sign and verify without checked
 * exceptions. The wrapper acts as the client's event sink and passes messages and progress to an
 * optional listener.
 */
package AltaVia;

public class SessionWrapper implements ClientEventSink
{
	private CryptoClient client=null;
	private SessionListener listener=null;

	public SessionWrapper()
	{
		this(null);
	}

	public SessionWrapper(SessionListener listener)
	{
		this(listener,null);
	}

	public SessionWrapper(SessionListener listener,Object owner)
	{
		this.listener=listener;
		try
		{
			// With no owner, the wrapper itself is the client's owner. Defaults are set while
			// initializing is true, and the flag is cleared even if setting a default fails, since
			// those failures are ignored.
			this.client=new CryptoClient(this,owner==null?this:owner);
			this.client.initializing=true;
			this.client.setOverwrite(false);
			this.client.setAlgorithm(0);
			this.client.setKeyId("");
			this.client.setKeyBytes(new byte[0]);
			this.client.setInputBytes(new byte[0]);
			this.client.setOutputBytes(new byte[0]);
			this.client.setInputFile("");
			this.client.setOutputFile("");
			this.client.setDetachedPayload(false);
			this.client.setKeyEncoding(0);
			this.client.setCompactSerialization(false);
		}
		catch(JoseException ex)
		{
		}
		this.client.initializing=false;
	}

	public String read(String str)
	{
		try
		{
			// The configuration string goes to the client as given, and a JoseException comes back
			// as an unchecked ClientRuntimeException.
			return this.client.configure(str);
		}
		catch(JoseException ex) { throw new ClientRuntimeException(ex);}
	}

	/** Signs the client's input (see CryptoClient.sign). */
	public void sign()
	{
		try { this.client.sign(); }
		catch(JoseException ex) { throw new ClientRuntimeException(ex);}
	}

	/** Verifies the JWS in the client's input (see CryptoClient.verify). */
	public void verify()
	{
		try { this.client.verify(); }
		catch(JoseException ex) { throw new ClientRuntimeException(ex);}
	}

	//event sink implementation
	@Override
	public void onMessage(int severity,String param)
	{
		// Events are dropped when no listener was given.
		if(this.listener!=null) this.listener.message(severity,param);
	}

	@Override
	public void onProgress(long bytesProcessed,int percentProcessed)
	{
		if(this.listener!=null) this.listener.progress(bytesProcessed,percentProcessed);
	}
}
