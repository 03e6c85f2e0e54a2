package AltaVia;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Loads formatters, operations, compiled scripts and functions through the resolver of the request
 * context.
 */
public class FormatterLoader {
	
	/**
	 * Used to synchronize access to the <CODE>cache</CODE> collection.
	 */
	private static final Object lock = new Object();

	/**
	 * A cache used for storing references to methods loaded by
	 * <CODE>loadFunction</CODE>, so that repeated lookups of the same
	 * method are avoided.<P>
	 * This collection stores key-value pairs, where the key is the class name,
	 * method name and argument count, and the value is a <CODE>Method</CODE> object.
	 */
	private static final Hashtable cache = new Hashtable();
	
	private Logger logger;

	/**
	 * Instantiates a class 
	 *
	 * @param type the class to instantiate
	 * @return the new instance
	 * @throws InstantiationException if an instance of the given class
	 * 	cannot be created
	 * @throws IllegalAccessException if creation of an instance of the given
	 * 	class cannot be accessed
	 */
	public static Object instantiate(Class type) throws java.lang.InstantiationException, java.lang.IllegalAccessException {
		// Uses the public no-argument constructor. Class.newInstance also passes on checked
		// exceptions thrown by that constructor.
		return type.newInstance();
	}

	public FeedFormatter loadFeedFormatter(String formatterType, RequestContext context) throws MetadataException {
		// Resolver type codes as used here: 1 operation, 2 formatter, 3 item formatter, 4 feed
		// formatter, 5 compiled script.
		Object obj = createObject(formatterType, 4, context);
		if (obj == null)
			throw new MetadataException("rsb:load_formatter", "The formatter '" + formatterType + "' could not be found.");

		return (FeedFormatter)obj;
	}

	public Formatter loadFormatter(String formatterType, RequestContext context) throws MetadataException {
		Object obj = createObject(formatterType, 2, context);
		if (obj == null)
			throw new MetadataException("rsb:load_formatter", "The formatter '" + formatterType + "' could not be found.");

		return (Formatter)obj;
	}

	public ItemFormatter loadItemFormatter(String formatterType, RequestContext context) throws MetadataException {
		Object obj = createObject(formatterType, 3, context);
		if (obj == null)
			throw new MetadataException("rsb:load_formatter", "The formatter '" + formatterType + "' could not be found.");

		return (ItemFormatter)obj;
	}

	/**
	 * Instantiates and returns an object based on the specified class.
	 *
	 * @param operationName the full name of the class to load
	 * @param context the request context used to resolve the class name
	 * @return the loaded operation object
	 * @throws MetadataException if the <CODE>operation</CODE> class could not be found
	 *         or could not be instantiated
	 */
	public ProviderMarker loadOperation(String operationName, RequestContext context) throws MetadataException {
		Object obj = createObject(operationName, 1, context);
		if (obj == null)
			throw new MetadataException("rsb:load_operation", "The operation '" + operationName + "' could not be found.");

		return (ProviderMarker)obj;
	}

	public CompiledScript loadCompiledScript(String className, RequestContext context) throws MetadataException {
		ValueResolver resolver = context.getResolver();
		ClassRef cref = resolver.resolve(className, 5);
		// A null reference and a reference with no type are both reported as not found.
		if (cref == null || cref.type == null)
			throw new MetadataException("rsb:load_compiled_script", "The compiled script type '" + className + "' could not be found.");

		try {
			return (CompiledScript)instantiate(cref.type);
		}
		catch (Exception e) {
			if (logger != null)
				logger.error("Error while instantiating compiled script object", e);
			throw new MetadataException("rsb:load_compiled_script", "Unable to instantiate class " + className + ". " + e.getMessage());
		}
	}

	/**
	 * Loads and returns a reference to a function in the specified class.
	 *
	 * @param className the full name of the class containing the method to load
	 * @param functionName the name of the method to load
	 * @param argTypes the types of arguments that the method accepts,
	 *                 or <CODE>null</CODE> if no arguments
	 * @param context the request context used to resolve the class name
	 * @return the loaded function reference
	 * @throws MetadataException if the class or the <CODE>functionName</CODE> method
	 *         could not be found
	 */
	public Method loadFunction(String className, String functionName, String[] argTypes, RequestContext context) throws MetadataException {
		// The key includes argument types so overloads cache apart, e.g.
		// "a.B.f:java.lang.String,int". Null and empty argTypes share the same key.
		String fullName = className + "." + functionName + ":" + (argTypes == null ? "" : String.join(",", argTypes));

		synchronized(lock) {
			// Check to see if the method is in the collection.
			if (cache.containsKey(fullName))
				return (Method)cache.get(fullName);
		}

		// Attempt to find the actual method to load
		ValueResolver resolver = context.getResolver();
		// The lock is not held during resolution. Two threads may both resolve the same name, and
		// the later put replaces the earlier entry.
		ClassRef cls = resolver.resolve(className, 1);
		if (cls == null || cls.type == null)
			throw new MetadataException("rsb:load_function", "The function type '" + className + "' could not be found.");

		Method m = cls.getMethod(functionName, argTypes);
		if (m == null) 
			throw new MetadataException("rsb:load_function", "The function '" + functionName + "' could not be found.");

		// The function was loaded; add it to the cache
		synchronized(lock) {
			cache.put(fullName, m);
		}
		return m;
	}

	/**
	 * Loads the specified class and returns an instance of it.
	 *
	 * @param className the full name of the class to load
	 * @param type the type of the operation, used if the <CODE>className</CODE>
	 *        represents a mapped name
	 * @param context the request context used to resolve the class name
	 * @return the instantiated operation, or <CODE>null</CODE> if the operation
	 *         class was not found
	 * @throws MetadataException if the <CODE>className</CODE> class could not be instantiated
	 */
	Object createObject(String className, int type, RequestContext context) throws MetadataException {
		ValueResolver resolver = context.getResolver();

		ClassRef cref = null;
		// Falls back to the given name when no friendly name exists.
		String friendlyClassDefault = NameUtils.getFriendlyName(className);
		if (friendlyClassDefault == null)
			friendlyClassDefault = className;

		// Formatters are looked up under their formatter prefix first
		if (cref == null && (type == 2 || type == 3 || type == 4)) {
			String prefix = "";
			if (type == 2)
				prefix = "rssbus.formatters.";
			else if (type == 3)
				prefix = "rssbus.itemformatters.";
			else if (type == 4)
				prefix = "rssbus.feedformatters.";

			if (cref == null)
				cref = resolver.resolve(prefix + className.toLowerCase(), type);

			if (cref == null)
				cref = resolver.resolve(prefix + className, type);

			if (cref == null)
				cref = resolver.resolve(className, type);
		}
		else {
			// Other types try the "rssbus." prefixed friendly name before the bare one.
			if (cref == null)
				cref = resolver.resolve("rssbus." + friendlyClassDefault, type);

			if (cref == null)
				cref = resolver.resolve(friendlyClassDefault, type);
		}

		try {
			// An unresolved class returns null so callers report "not found", while a failed
			// instantiation throws instead.
			if (cref != null && cref.type != null)
				return instantiate(cref.type);
		}
		catch (Exception e) {
			if (logger != null)
				logger.error("Error while instantiating operation/formatter object", e);
			throw new MetadataException("rsb:load_operation", "Unable to instantiate class " + className + ". " + e.getMessage());
		}

		return null;
	}
}
