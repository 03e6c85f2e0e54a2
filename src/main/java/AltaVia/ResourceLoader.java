package AltaVia;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files that ship with the program: class path resources of the AltaVia folder.
 */
public final class ResourceLoader {

    private static final ResourceLoader INSTANCE = new ResourceLoader();

    public static ResourceLoader getInstance() {
        return INSTANCE;
    }

    public boolean exists(String name) {
        return ResourceLoader.class.getResource(name) != null;
    }

    /** The resource's text (UTF-8). */
    public String readResource(String name) throws IOException {
        try (InputStream in = ResourceLoader.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            return StringUtils.readAll(in);
        }
    }
}
