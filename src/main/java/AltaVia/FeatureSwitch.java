package AltaVia;

/**
 * Optional features, each switched on by its number in the system property AltaVia.features ("55" or "55,60"),
 * which the program that loads this package sets. Feature 55 is the running of queued script events.
 */
final class FeatureSwitch
{
	private FeatureSwitch()
	{
	}

	static boolean isOn(int feature)
	{
		for (String number : System.getProperty("AltaVia.features", "").split(","))
			if (number.trim().equals(String.valueOf(feature)))
				return true;
		return false;
	}
}
