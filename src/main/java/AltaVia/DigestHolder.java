/*
 * Works out hashes of the source request's encoded form only when asked, then keeps them. Each
 * getter hashes on its first call with a source present, returns "" while there is no source, and
 * hashes again while its stored value is empty.
 */
package AltaVia;

class DigestHolder
{
	String MD5Value="";
	String SHA1Value="";
	String SHA256Value="";
	String sha1="";
	String sha256="";
	RevocationRequest source=null;
	boolean loaded=false;

	public String getMD5()
	{
		if(MD5Value.length()==0&&source!=null) MD5Value=RevocationChecker.hash("MD5", source.getEncoded());
		return(MD5Value);
	}

	public String getSHA1()
	{
		if(sha1.length()==0&&source!=null) sha1=RevocationChecker.hash("SHA1", source.getEncoded());
		return(sha1);
	}

	public String getSHA256()
	{
		if(sha256.length()==0&&source!=null) sha256=RevocationChecker.hash("SHA256", source.getEncoded());
		return(sha256);
	}
}
