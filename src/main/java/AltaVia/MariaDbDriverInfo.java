/*
 * Names the MariaDB JDBC driver class and creates new instances of this provider.
 */
package AltaVia;

class MariaDbDriverInfo extends DriverProvider{
  @Override
  public String getDriverClassName(){
    return "cdata.jdbc.mariadb.MariaDBDriver";
  }

  @Override
  public DriverProvider createInstance(){
    return new MariaDbDriverInfo();
  }
}
