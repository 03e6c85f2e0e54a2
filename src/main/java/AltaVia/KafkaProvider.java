package AltaVia;

/**
 * The provider ConnectionFactory picks for Apache Kafka (CData's Kafka driver); its work is JdbcProvider's.
 */
public class KafkaProvider extends JdbcProvider {
	private static final String[] DRIVERS = { "cdata.jdbc.apachekafka.ApacheKafkaDriver", "cdata.jdbc.apachekafka.ApacheKafkaConnection" };

	public KafkaProvider(ConnectionSettings settings) {
		super(settings);
	}

	/**
	 * True when className is one of the Kafka driver or connection class names in DRIVERS.
	 */
	public static boolean accepts(String className) {
		return StringUtils.contains(DRIVERS, className, true);
	}
}
