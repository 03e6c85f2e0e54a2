/*
 * A script keyword recognized under four aliases. The constructor records which alias the element
 * used, and getSchemaName takes the literal if one is set, otherwise the argument's value,
 * otherwise an empty string.
 */
package AltaVia;

public class SetcProvider extends ScriptKeyword {
	static final KeywordAliases ALIASES = new KeywordAliases("setc", "rsb:setc", "api:setc", "arc:setc");
	private String name = null;
	
	public SetcProvider(ScriptElement settings) throws ScriptException {
		super(settings);
		this.name = ALIASES.resolve(settings);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	protected String getSchemaName(ScriptParser parser) throws MetadataException {
		String schema = ""; // default schema
		if (literal == null && argument != null) {
			schema = argument.getValue();
		} else if (literal != null) {
			schema = literal;
		}
		return schema;
	}
}
