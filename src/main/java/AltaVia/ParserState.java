/*
 * Mutable holder of parse results: text buffers for names, labels, keys, paths and similar pieces,
 * plus a few numeric and flag fields. reset clears all of them together, and the constructor calls
 * it. Only name and label are read back here, through getters that return the buffer contents.
 */
package AltaVia;

public class ParserState implements Cloneable {
    private int version;
    private TextBuffer name = new TextBuffer();
    private TextBuffer label = new TextBuffer();
    private TextBuffer description = new TextBuffer();
    private TextBuffer owner = new TextBuffer();
    private boolean enabled;
    private TextBuffer tags = new TextBuffer();
    private TextBuffer notes = new TextBuffer();
    private TextBuffer source = new TextBuffer();
    private int count;
    private TextBuffer keys = new TextBuffer();
    private TextBuffer values = new TextBuffer();
    private TextBuffer types = new TextBuffer();
    private TextBuffer paths = new TextBuffer();
    private TextBuffer aliases = new TextBuffer();
    private TextBuffer prefixes = new TextBuffer();
    private TextBuffer suffixes = new TextBuffer();
    private TextBuffer comments = new TextBuffer();
    private TextBuffer options = new TextBuffer();
    private long timestamp;
    private int depth;
    private TextBuffer extras = new TextBuffer();

    public ParserState() {
        reset();
    }

    /**
     * Clears the existing buffers instead of replacing them, so a held reference to a buffer stays
     * tied to this object.
     */
    public void reset() {
        this.version = 0;
        this.enabled = false;
        this.count = 0;
        this.timestamp = 0;
        this.depth = 0;
        this.name.clear();
        this.label.clear();
        this.description.clear();
        this.owner.clear();
        this.tags.clear();
        this.notes.clear();
        this.source.clear();
        this.keys.clear();
        this.values.clear();
        this.types.clear();
        this.paths.clear();
        this.aliases.clear();
        this.prefixes.clear();
        this.suffixes.clear();
        this.comments.clear();
        this.options.clear();
        this.extras.clear();
    }

    public String getName() {
        return name.get();
    }

    public String getLabel() {
        return label.get();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: the clone gets its own numeric and flag fields but
        // shares every TextBuffer with the original, so clearing or changing a buffer through one
        // is seen by the other.
        return super.clone();
    }
}
