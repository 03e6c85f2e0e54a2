package AltaVia;

import java.util.Arrays;

/**
 * Helpers for a provider's settings.
 */
public final class ProviderSettingsUtil {
	private ProviderSettingsUtil() {
	}

	/** Resets the settings to the framework's defaults (no value of their own), keeping the given options. */
	public static void applyDefaults(SettingsMap settings, ProviderOption[] kept) {
		settings.keySet().retainAll(Arrays.asList(kept));
	}
}
