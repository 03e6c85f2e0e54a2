package AltaVia;

/**
 * The provider ConnectionFactory picks for SAP HANA (CData's SAP HANA driver); its work is JdbcProvider's.
 */
public class SapHanaProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.saphana.SAPHANADriver", "cdata.jdbc.saphana.SAPHANAConnection" };

	public SapHanaProvider(ConnectionSettings settings) {
		super(settings);
	}

	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
