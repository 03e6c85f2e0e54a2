package AltaVia;

import java.sql.ResultSet;

/**
 * Receives the result set a command gives (JdbcProvider.execute). This one reads the rows and drops them.
 */
public class ResultHandler {

    public void onResult(ResultSet rs) throws Exception {
        while (rs.next()) {
            // the rows are not kept
        }
    }
}
