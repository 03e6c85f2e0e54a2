package AltaVia;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** A class that a ValueResolver found. */
public class ClassRef
{
	public final Class type;

	public ClassRef(Class type)
	{
		this.type = type;
	}

	/** The public static method of that name whose parameter types are named by argTypes (simple or full names), or null. */
	public Method getMethod(String name, String[] argTypes)
	{
		int count = argTypes == null ? 0 : argTypes.length;
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != count || !Modifier.isStatic(m.getModifiers()))
				continue;
			boolean same = true;
			for (int i = 0; i < count; i++) {
				Class p = m.getParameterTypes()[i];
				same &= argTypes[i].equals(p.getName()) || argTypes[i].equals(p.getSimpleName());
			}
			if (same)
				return m;
		}
		return null;
	}
}
