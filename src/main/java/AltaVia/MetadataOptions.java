package AltaVia;

/**
 * How a provider reads the filters of metadata requests.
 */
public class MetadataOptions {
    private final boolean normalizeFilters;

    public MetadataOptions(ConnectionSettings settings) {
        this.normalizeFilters = settings == null || StringUtils.parseBoolean(settings.getProperty("NormalizeFilters"), true);
    }

    /** True (the NormalizeFilters property, true when unset) when table and schema filters are stripped of quotes and blanks. */
    public boolean normalizeFilters() {
        return normalizeFilters;
    }
}
