/*
 * Holds a mapped expression with its options and two flags, caching and streaming, all in final
 * fields. getName takes the name from the source when it is an Expression or an ExpressionSource.
 */
package AltaVia;

public class ValueDescriptor implements ValueObject {

    private final MappedExpression source;
    private final Options options;
    private final boolean cached;
    private final boolean streaming;
        
    public ValueDescriptor(MappedExpression source, Options options, boolean cached, boolean streaming) {
        this.source = source;
        this.options = options;
    	this.cached = cached;
    	this.streaming = streaming;
    }
    
    public String getName() {
        // Expression is checked first, so a source of both types reports its Expression name; any
        // other source gives null.
        if(source instanceof Expression) {
        	return ((Expression)source).getName();
        }
        else if(source instanceof ExpressionSource) {
        	return ((ExpressionSource)source).getName();
        }
        return null;
    }
 
    public Options getOptions() {
       return options;
    }
    
    public MappedExpression getSource() {
        return source;
    }
    
    public boolean isCached() {
        return cached;
    }
    
    public boolean isStreaming() {
    	return streaming;
    }
    
    @Override
    public Object clone() {
        // Shallow copy: the new descriptor shares the same source and options objects.
        return new ValueDescriptor(source, options, cached, streaming);
    }
    
}
