package AltaVia;

/**
 * Checks an edm type and its string value against the numeric types and the special values NaN, INF and -INF.
 */
public class EdmNumericValidator extends AbstractJsonOptions {

    /**
     * Initialize the object.
     */
    public EdmNumericValidator() {
    }

    protected String[] numericTypes = {"Edm.Int16", "Edm.Int32", "Edm.Boolean", "Edm.Double", "Edm.Single"};
    protected String[] specialValues = {"NaN", "INF", "-INF"};

    /**
     * Any type outside numericTypes passes. For a listed type, only a special value passes.
     * ("Edm.String", "x") gives true, ("Edm.Double", "NaN") true, and ("Edm.Double", "1.5") false.
     */
    @Override
    public boolean isValid(String edmType, String value) {
        // not a valid number type or a special case e.g. INF, NaN
        return !StringUtils.contains(numericTypes, edmType, false) || StringUtils.contains(specialValues, value, false);
    }
}
