package AltaVia;

class RedshiftDriverInfo extends DriverInfo {

    private static final DriverDefaults driverDefaults = new StandardDriverDefaults();

    public RedshiftDriverInfo() {
        super.setDriverClassName("cdata.jdbc.redshift.RedshiftDriver");
    }

    /**
     * @return A string containing the driver's name
     */
    @Override
    public String getName() {
        return "cdata.jdbc.redshift.RedshiftDriver";
    }

    /**
     * @return A new instance of this driver info
     */
    @Override
    public DriverProvider newInstance() {
        return new RedshiftDriverInfo();
    }

    @Override
    public DriverDefaults getDefaults() {
        return driverDefaults;
    }
}
