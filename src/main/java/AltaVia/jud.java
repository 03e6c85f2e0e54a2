package AltaVia;

/**
 * The provider ConnectionFactory picks for CDS (CData's CDS driver); its work is JdbcProvider's.
 */
public class jud extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.cds.CDSDriver", "cdata.jdbc.cds.CDSConnection" };

	public jud(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
