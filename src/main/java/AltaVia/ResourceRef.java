/*
 * Names a resource by label, name, base path and short name, and tests whether a path refers to
 * it. matches compares case-insensitively against the short name, the name or the full path.
 */
package AltaVia;

class ResourceRef
{
  public String name;
  public String label;
  public String basePath;
  public String shortName;

  public ResourceRef()
  {
    name = "";
    label = "";
    basePath = "";
    shortName = "";
  }

  public ResourceRef(String shortName)
  {
    name = shortName;
    label = "";
    basePath = "";
    this.shortName = shortName;
  }

  public ResourceRef(String label, String name, String basePath, String shortName)
  {
    this.name = name;
    this.label = label;
    this.basePath = basePath;
    this.shortName = shortName;
  }

  public String getFullPath()
  {
    String localPath = name;
    // A slash is added only when basePath is non-empty and lacks one: base "/a" or "/a/" with name
    // "b" gives "/a/b", and an empty base gives "b".
    if ((basePath.length() > 0) && (!basePath.endsWith("/")))
    {
      localPath = "/" + localPath;
    }
    return basePath + localPath;
  }

  public boolean matches(String path)
  {
    return (shortName.equalsIgnoreCase(path)) || (name.equalsIgnoreCase(path)) || (path.equalsIgnoreCase(getFullPath()));
  }
}
