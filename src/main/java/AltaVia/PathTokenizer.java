package AltaVia;

import java.util.Vector;

class PathTokenizer
{
	private Vector<String> tokens = null;
	private int tokenIndex = 0;

	public void setPath(String path)
	{
		this.tokens = PathTokenizer.splitPath(path);
		this.tokenIndex = 0;
	}

	public String nextSegment()
	{
		// Returns null when setPath was never called or all segments are consumed.
		String result = null;
		if (this.tokens != null && this.hasMoreSegments())
		{
			result = this.tokens.get(this.tokenIndex++);
		}
		return result;
	}

	public boolean hasMoreSegments()
	{
		return this.tokens != null && this.tokenIndex < this.tokens.size();
	}

	/**
	 * Only the first dot is examined: "a.b" is true, but "a..b", "a./b" and ".a" are false. Paths
	 * starting with '/' are false even when they contain dots.
	 */
	public static boolean isPathExpression(String path)
	{
		if (StringUtils.isNullOrEmpty(path) )
		{
			return false;
		}
		/*
		 * If the first character is "$", you may consider the whole script is a JSPath Expression
		 */
		if (path.charAt(0) == '$')
		{
			return true;
		}
		/*
		 * If the path starts with slash, we do not consider it a path expression.
		 */
		if ( path.charAt(0) == '/')
		{
			return false;
		}
		else
		{
			/*
			 * If there is a square bracket with a quote symbol inside, we
			 * consider it as a path expression
			 */
			if ( path.indexOf( "['" ) >= 0 && path.indexOf( "']") > 0)
			{
				return true;
			}
			/*
			 * If the path contains a dot that is not at the beginning nor at the
			 * end, and If the char after a dot is not a dot nor slash, it may be a
			 * separated by dot notation.
			 */
			int index = path.indexOf('.');
			if (index > 0 && path.length() > (index + 1)
					&& ((path.charAt(index + 1) != '.') && (path.charAt(index + 1) != '/')))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	private static Vector<String> splitPath(String p)
	{
		Vector<String> vecSegments = new Vector<String>();
		int iStart = 0;
		int iPathLen = p.length();
		// Any character other than '.' or a quote, so the first character is never taken as
		// following one.
		char cPrevious = '0';

		if (iPathLen <= 0)
		{
			return vecSegments;
		}

		int i = 0;
		while (i < iPathLen)
		{
			char cCurrent = p.charAt(i);
			switch (cCurrent)
			{
			case '\'':
				// Jumps to the closing quote so dots and brackets inside quotes never split. With
				// no closing quote, scanning resumes after the opening one.
				for( int j = i + 1; j < iPathLen; ++j)
				{
					if(p.charAt(j) == '\'')
					{
						i = j;
						break;
					}
				}
				break;
			case '.':
			{
				if (cPrevious == '.')
				{
					// Consecutive dots yield a ".." segment: "a..b" gives "a", "..", "b".
					vecSegments.add("..");
				}
				else if ((i - iStart) > 0)
				{
					vecSegments.add(p.substring(iStart, i));
				}

				iStart = (i + 1);
			}
				break;
			case '[':
			{
				if ((i - iStart) > 0)
				{
					vecSegments.add(p.substring(iStart, i));
				}

				iStart = i;
			}
				break;

			case ']':
			{
				// Quoted brackets lose "['" and "'": "a['b.c']" gives "a", "b.c". Unquoted "a[0]"
				// keeps "[0]".
				if( cPrevious == '\'')
				{
					vecSegments.add(p.substring(iStart+2,i-1));
				}
				else
				vecSegments.add(p.substring(iStart, (i + 1)));
				iStart = (i + 1);
			}
				break;
			}

			cPrevious = cCurrent;
			++i;
		}

		if (iStart < iPathLen)
		{
			vecSegments.add(p.substring(iStart));
		}

		return vecSegments;
	}
}
