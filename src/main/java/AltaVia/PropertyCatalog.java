package AltaVia;

import java.io.IOException;

/**
 * The catalogue of the connection properties, one per platform: the resource <code>properties-platform.txt</code>,
 * a line per property with 19 tab-separated fields (see PropertyReader); lines starting with # are comments.
 */
public final class PropertyCatalog {

    private PropertyCatalog() {
    }

    /** A reader of the platform's catalogue, or null when the platform has none. */
    public static PropertyReader open(String platform) throws IOException {
        String name = "properties-" + platform.toLowerCase() + ".txt";
        return ResourceLoader.getInstance().exists(name) ? new PropertyReader(ResourceLoader.getInstance().readResource(name)) : null;
    }
}
