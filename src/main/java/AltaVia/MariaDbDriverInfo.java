package AltaVia;

class MariaDbDriverInfo extends DriverInfoBase{
  @Override
  public String getDriverName(){
    return "cdata.jdbc.mariadb.MariaDBDriver";
  }

  @Override
  public DriverProvider createInstance(){
    return new MariaDbDriverInfo();
  }
}
