package AltaVia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/** Helpers of ResourceSource: script locations and where their text comes from. */
public final class ScriptUtil
{
	private ScriptUtil()
	{
	}

	/** The path of a location "path?name=value&amp;...", whose query values are set on the row. */
	public static String resolvePath(String location, DataRow row)
	{
		int q = location.indexOf('?');
		if (q < 0)
			return location;
		for (Map.Entry<String, String> e : Checks.parseQuery(location.substring(q + 1)).entrySet())
			row.setAttribute(e.getKey(), e.getValue());
		return location.substring(0, q);
	}

	/** A built-in script of a service, at "Service/NAME.RSD" (see ScriptRegistry). */
	public static String getDatabaseScript(RequestContext context, String location) throws MetadataException
	{
		int slash = location.indexOf('/');
		if (slash < 0 || !ScriptRegistry.isSupported(location.substring(0, slash)))
			throw new ScriptException("rsb:script", "The script " + location + " names no service with built-in scripts.", null);
		return ScriptRegistry.load(location.substring(0, slash)).getScript(location.substring(slash + 1));
	}

	/** The text of a script in a jar, at "file.jar!/path/in/jar.rsb". */
	public static String getJarScript(String path) throws MetadataException
	{
		int entry = path.indexOf("!/");
		try (InputStream in = new URL("jar:" + new File(path.substring(0, Math.max(entry, 0))).toURI() + path.substring(Math.max(entry, 0))).openStream()) {
			return StringUtils.readAll(in);
		} catch (IOException e) {
			throw new ScriptException("rsb:script", "The script " + path + " cannot be read: " + StringUtils.getMessage(e), null);
		}
	}

	/** The text of a script packed with the program (a class path resource), or null when there is none. */
	public static String getResourceScript(String path) throws MetadataException
	{
		try (InputStream in = ScriptUtil.class.getClassLoader().getResourceAsStream(path)) {
			return in == null ? null : StringUtils.readAll(in);
		} catch (IOException e) {
			throw new ScriptException("rsb:script", "The script " + path + " cannot be read: " + StringUtils.getMessage(e), null);
		}
	}

	/** The script path as ClassNames reads it: relative to the working folder when it lies in it. */
	public static String toClassName(String path)
	{
		String cwd = new File("").getAbsolutePath() + File.separator;
		String abs = new File(path).getAbsolutePath();
		return (abs.startsWith(cwd) ? abs.substring(cwd.length()) : path).replace('\\', '/');
	}
}
