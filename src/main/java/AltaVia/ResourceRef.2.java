package AltaVia;

class ResourceRef 
{
	public String name;
	public String label;
	public String basePath;
	public String shortName;

	public ResourceRef() 
	{
		this.name = "";
		this.label = "";
		this.basePath = "";
		this.shortName = "";
	}
	
	public ResourceRef(String name)
	{
		this.name = name;
		this.label = "";
		this.basePath = "";
		this.shortName = name;
	}

	public ResourceRef(String label, String name, String basePath,
			String shortName) 
	{
		this.name = name;
		this.label = label;
		this.basePath = basePath;
		this.shortName = shortName;
	}
	public String getFullPath()
	{
		String newName = this.name;
		if ( basePath.length() > 0 )
		{
			if ( !this.basePath.endsWith("/") )
			{
				newName = "/" + newName;
			}
		}
		return basePath + newName;
	}
	public boolean matches( String path )
	{
		return (shortName.equalsIgnoreCase(path)
					|| name.equalsIgnoreCase(path)
					|| path.equalsIgnoreCase( getFullPath() ));
	}

	
}
