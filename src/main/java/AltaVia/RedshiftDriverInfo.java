package AltaVia;

class RedshiftDriverInfo extends DriverProvider {

    /**
     * One defaults object is shared by all instances, including those from createInstance().
     */
    private static final DriverDefaults driverDefaults = new StandardDriverDefaults();

    public RedshiftDriverInfo() {
        super.setDriverClassName("cdata.jdbc.redshift.RedshiftDriver");
    }

    /**
     * @return A string containing the driver's name
     */
    @Override
    public String getDriverClassName() {
        // Returns the same constant the constructor sets; the two must stay identical.
        return "cdata.jdbc.redshift.RedshiftDriver";
    }

    /**
     * @return A new instance of this driver info
     */
    @Override
    public DriverProvider createInstance() {
        return new RedshiftDriverInfo();
    }

    @Override
    public DriverDefaults getDefaults() {
        return driverDefaults;
    }
}
