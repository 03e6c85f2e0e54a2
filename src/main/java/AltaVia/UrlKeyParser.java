package AltaVia;

import java.util.Hashtable;

/**
 * Key parser for OData resource URLs, using UrlKeyCursor.
 */
class UrlKeyParser extends AbstractKeyParser
    {
    private UrlKeyCursor parser;
    private boolean isCollection;

    /**
     * Creates a new key parser.
     *
     * @param table table.
     * @param ctx query context.
     * @param opt parser options.
     *
     * @throws Exception error creating key parser.
     */
    public UrlKeyParser(TableSpec table, int ctx, ParserContext opt) throws Exception
        {
        super(table, ctx, opt);
        }

    private String stripQuotes(String val)
        {
        // Drops the first and last characters, which are the quotes of a type 2 token, so 'abc'
        // becomes abc.
        if(val == null || val.length() == 0)
            {
            return val;
            }
        return val.substring(1, val.length() - 1);
        }

    @Override
    protected String normalizeName(String name)
        {
        // An empty or null name maps to "$".
        return StringUtils.isNullOrEmpty(name) ? "$" : name;
        }

    @Override
    protected void reset(boolean fullReset) throws Exception
        {
        if(fullReset)
            {
            this.parser = null;
            }
        }

    @Override
    protected boolean matchesAt(String item, int position)
        {
        // position counts from 1, while buildKeyName takes a 0-based index.
        return this.parser != null && parser.hasKey(buildKeyName(item, position - 1, this.isCollection));
        }

    @Override
    protected String resolveAlias(String item)
        {
        return this.parser == null ? null : super.resolveAlias(item);
        }

    @Override
    protected String extractValue(String key) throws Exception
        {
        // A missing key gives null. The exception is "##value" when the URL has no named keys, so
        // a lone unnamed key value is still read.
        if(!parser.hasKey(key) && (this.parser.keyCount() > 0 || !StringUtils.equalsIgnoreCase(
            "##value", key)))
            {
            return null;
            }

        String val = null;

        // Token types 3 and 4 are returned verbatim. Any other type gives null.
        switch(this.parser.tokenType())
            {
            // quoted string token
            case 2:
                val = stripQuotes(this.parser.tokenValue());
                break;
            case 3:
            case 4:
                val = this.parser.tokenValue();
                break;
            default:
                break;
            }
        return val;
        }

    @Override
    protected int count()
        {
        return this.parser.keyCount();
        }

    @Override
    protected String nameAt(int i)
        {
        return this.parser.keyName(i);
        }

    /**
     * Initializes the parser for the given input (resource URI). Sets the key parser for the given table spec.
     *
     * @param input resource uri.
     * @param tableName table name.
     *
     * @return key information.
     */
    @Override
    protected boolean[] initialize(String input, String tableName)
        {
        // A new cursor is built for each input. The result is {is collection, has no keys}.
        this.parser = new UrlKeyCursor();
        this.parser.setUrlMode(true);
        this.parser.setInput(input);
        this.parser.nextToken();
        this.parser.skipTable(tableName);
        // Token type 1 right after the table marks a collection.
        this.isCollection = this.parser.tokenType() == 1;
        return new boolean[]
            {
            this.isCollection, this.parser.keyCount() == 0
            };
        }

    @Override
    protected void addDefault(String keyName, Hashtable<String, int[]> keyTable)
        {
        // Existing entries are kept. Only missing names get {1, 1}.
        if(!keyTable.containsKey(keyName))
            {
            keyTable.put(keyName, new int[]
                {
                    1, 1
                });
            }
        }
    }
