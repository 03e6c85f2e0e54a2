/*
 * Looks up message texts, returning a replacement from an optional UTF-8 properties resource in
 * place of the message key. A single instance is created when the class loads, and its constructor
 * reads the resource once. newError builds exceptions whose messages pass through that instance.
 */
package AltaVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;

public class ResourceOverrides implements MessageLookup {
    /**
     * An IOException while reading surfaces as an unchecked error during class initialization.
     */
    public static ResourceOverrides instance = new ResourceOverrides();

    private Hashtable<String, String> overrides = null;

    protected ResourceOverrides() {
        this.overrides = new Hashtable<>();
        load("AltaVia/ResourceOverrides.properties");
    }

    /** Reads overrides, "message text = text to show" (UTF-8), from a class path resource, when there is one. */
    private void load(String resource) {
        try (InputStream in = ResourceOverrides.class.getClassLoader().getResourceAsStream(resource)) {
            Properties texts = new Properties();
            // A missing resource leaves the map empty, so every key maps to itself.
            if (in != null)
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : texts.stringPropertyNames())
                this.overrides.put(key, texts.getProperty(key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String localize(String group, String resourceKey) {
        String value = resourceKey;
        // Only the default category is overridden; other groups and empty overrides return the key
        // unchanged.
        if (group.equals(MessageSupport.DEFAULT_CATEGORY)) {
            String override = this.overrides.get(resourceKey);
            if (!StringUtils.isNullOrEmpty(override)) {
                value = override;
            }
        }
        return value;
    }

    public static MetadataException newError(ErrorCategory category, int code, String message, Object... args) {
        // The message is localized through the shared instance, so overrides apply to every error
        // built here.
        return ExceptionFactory.create(new ErrorBuilder.MessageArgs()
                .setCategory(category)
                .setCode(code)
                .with(instance, message, args)
                .build());
    }
}
