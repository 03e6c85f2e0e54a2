/*
 * Holds a list of field names taken from a name string split on spaces and semicolons. parseValues
 * then pairs each value token, by position, with a name to fill in the file name, time and size.
 */
package AltaVia;

import java.util.StringTokenizer;
import java.util.Vector;

class FileInfo
{
	//private
	private String[] tokens=null;
	private String fileName=null;
	private boolean matched=false;
	private long fileSize=0;
	private String fileTime="";
	private String fileNameValue="";

	FileInfo(String fileName)
	{
		this.setFileName(fileName);
	}

	//props
	public String getFileName()
	{
		return(fileName);
	}

	public void setFileName(String fileName)
	{
		// Tokens are split on spaces and semicolons, so "filename;filesize" and "filename
		// filesize" give the same two names.
		Vector fileTokens=new Vector();
		for(StringTokenizer st=new StringTokenizer(fileName," ;");st.hasMoreTokens();)
			fileTokens.add(st.nextToken().trim());
		tokens=(String[])fileTokens.toArray(new String[0]);
		this.fileName=fileName;
		return;
	}

	public boolean isMatched()
	{
		return(matched);
	}

	public long getFileSize()
	{
		return(fileSize);
	}

	public String getFileTime()
	{
		return(fileTime);
	}

	public String getFileNameValue()
	{
		return(fileNameValue);
	}

	//methods
	public void parseValues(String valueList)
	{
		// The time is cleared and rebuilt on each call, but the name and size keep old values
		// unless new tokens set them.
		fileTime="";
		StringTokenizer st=new StringTokenizer(valueList," ;");
		// Pairing stops at the shorter list. Repeated "filetime" names join their values with
		// spaces: names "filetime filetime filesize" with values "a b 10" give time "a b" and size
		// 10. A size token that is not numeric makes parseLong throw.
		for(int i=0;i<tokens.length&&st.hasMoreTokens();i++)
		{
			String token=st.nextToken();
			String tn=tokens[i];
			if(tn.equalsIgnoreCase("filename"))
				fileNameValue=token;
			else
			if(tn.equalsIgnoreCase("filetime"))
			{
				if(fileTime.length()>0) fileTime+=" ";
				fileTime+=token;
			}
			else
			if(tn.equalsIgnoreCase("filesize"))
				fileSize=Long.parseLong(token);
		}
	}
}
