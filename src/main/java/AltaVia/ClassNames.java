package AltaVia;

import java.util.Vector;

/**
 * Helper class for providing reasonable represenations of nested packages and class names.
 */
public abstract class ClassNames {

  /**
   * The current class or package name.
   */
  protected StringBuffer buffer;

  @Override
  public String toString() {
    return buffer.toString();
  }

  /**
   * Builds a <i>nice</i> class name for the given object name by replacing '.', ':' and '-' with '_'.
   *
   * @param name The name to use.
   * @return The nice class name.
   */
  protected static String escapeName(String name) {
    name = StringUtils.replace(name, ".", "_");
    name = StringUtils.replace(name, ":", "_");
    name = StringUtils.replace(name, "-", "_");
    return name;
  }

  /**
   * Builds a package name for the filename given.
   *
   * @param filename The filename to use.
   * @return The package name.
   */
  public static String getPackageName(String filename) {
    return buildPackageName(filename, false);
  }

  /**
   * Builds a package name for the filename given.
   *
   * @param filename     The filename to use.
   * @param onlySchedule Both values currently give the same prefix.
   * @return The package name;
   */
  public static String buildPackageName(String filename, boolean onlySchedule) {

    // Build the package name
    String[] elements = StringUtils.split(StringUtils.replace(filename, "/", "\\"), true, "\\");

    Vector pkg = new Vector();
    if (onlySchedule) {
      pkg.add("rssbus");
    } else {
      pkg.add("rssbus");
    }

    // The last element is the file name, so it is left out of the package. Example: "a/b/c.rsb"
    // gives "rssbus.a.b".
    for (int x = 0; x < elements.length - 1; x++) {
      if (elements[x].equals("..")) {
        // ".." removes the last segment but never the leading "rssbus", so "../../x.rsb" still
        // gives "rssbus".
        if (pkg.size() > 1) {
          pkg.setSize(pkg.size() - 1);
        }
      } else if (elements[x].equals("~")) {
        // Ignore this, just ensures that filenames with a ~ (like ~/myfile) get the correct package
      } else {
        pkg.add(escapeName(elements[x]));
      }
    }

    return StringUtils.join(".", (String[]) pkg.toArray(new String[pkg.size()]));
  }

  /**
   * Built the class name for the filename given.
   *
   * @param filename The filename to use.
   * @return The class name.
   * @throws MetadataException On filename error.
   */
  public static String getClassName(String filename) throws MetadataException {

    filename = StringUtils.replace(filename, "/", "\\");
    String[] parts = StringUtils.split(filename, true, "\\");
    // A filename that splits into no parts cannot give a class name and is rejected.
    if (!(parts.length > 0)) {
      throw new MetadataException("", "Cannot get class name from filename: " + filename);
    }
    // Only the last part is used. Example: "dir/my-file.rsb" gives "my_file_rsb".
    return escapeName(parts[parts.length - 1]);
  }

}
