/*
 * Driver provider fixed to one JDBC driver class, set at construction and returned by
 * getDriverClassName; createInstance returns a fresh provider.
 */
package AltaVia;

class Db2Provider extends DriverProvider {
    public Db2Provider() {
        super.setDriverClassName("cdata.jdbc.db2.DB2Driver");
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.db2.DB2Driver";
    }

    @Override
    public DriverProvider createInstance() {
        return new Db2Provider();
    }
}
