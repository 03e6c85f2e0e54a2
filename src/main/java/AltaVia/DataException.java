package AltaVia;

import java.sql.SQLException;

/**
 * A value a driver's dialect cannot bind, such as a date outside the range the database stores.
 */
public class DataException extends SQLException {
	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}
}
