package AltaVia;

import java.util.EnumMap;

/**
 * A provider's settings, by option; an option without a value takes the framework's default.
 */
public class SettingsMap extends EnumMap<ProviderOption, Object> {
	private static final long serialVersionUID = 1L;

	public SettingsMap() {
		super(ProviderOption.class);
	}

	/** The option's value as text, or the default when the provider does not set it. */
	public String getOption(ProviderOption option, String defaultValue) {
		Object value = get(option);
		return value == null ? defaultValue : value.toString();
	}
}
