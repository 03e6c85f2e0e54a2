package AltaVia;

/**
 * The provider ConnectionFactory picks for CSV files (CData's CSV driver); its work is JdbcProvider's.
 */
public class CsvDriverSettings extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.csv.CSVDriver", "cdata.jdbc.csv.CSVConnection" };

	public CsvDriverSettings(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
