package AltaVia;

import java.util.Hashtable;

public class ResourceOverrides implements MessageLookup {
    public static ResourceOverrides instance = new ResourceOverrides();

    private Hashtable<String, String> overrides = null;

    protected ResourceOverrides() {
        this.overrides = new Hashtable<>();
    }

    @Override
    public String localize(String group, String resourceKey) {
        String value = resourceKey;
        if (group.equals(MessageSupport.DEFAULT_CATEGORY)) {
            String override = this.overrides.get(resourceKey);
            if (!StringUtils.isNullOrEmpty(override)) {
                value = override;
            }
        }
        return value;
    }

    public static MetadataException newError(ErrorCategory code, int number, String message, Object... args) {
        return ExceptionFactory.create(new ErrorBuilder.MessageArgs()
                .setCategory(code)
                .setCode(number)
                .with(instance, message, args)
                .build());
    }
}
