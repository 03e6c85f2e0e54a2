package AltaVia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls methods of a target object by number, each registered once by name and parameter types. */
public class MethodDispatcher
{
	private final Object target;
	private final Method[] methods;

	public MethodDispatcher(Object target, int count)
	{
		this.target = target;
		this.methods = new Method[count];
	}

	/** Finds the target's public method of that name and parameter types. */
	protected void registerMethod(int index, String name, Class<?>... parameterTypes) throws NoSuchMethodException
	{
		methods[index] = target.getClass().getMethod(name, parameterTypes);
		methods[index].setAccessible(true);
	}

	/** Calls the method registered at index; what it throws is thrown as it is. */
	protected Object invoke(int index, Object... args) throws Exception
	{
		try {
			return methods[index].invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
	}
}
