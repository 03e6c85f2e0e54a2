package AltaVia;

import java.util.Locale;

/** The settings formula functions run with: the locale that numbers and dates are written in. */
public class RuntimeSettings
{
	public final Locale locale;

	private RuntimeSettings(Locale locale)
	{
		this.locale = locale;
	}

	/** The settings of the running program: its default locale. */
	public static RuntimeSettings current()
	{
		return new RuntimeSettings(Locale.getDefault(Locale.Category.FORMAT));
	}
}
