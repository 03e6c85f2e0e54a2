package AltaVia;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the key segment that follows a table's name in an OData resource path, such as
 * <code>Accounts('A1')</code> or <code>Orders(OrderID=5,Line=2)</code>. Token types: 0 a symbol or something
 * unreadable, 1 the end of the segment (no key: the path names the collection), 2 a quoted string (its doubled
 * quotes made single), 3 a number, 4 a name or another literal (true, a GUID...).
 */
class UrlKeyCursor
    {
    private String input = "";
    private boolean urlMode;
    private int pos;
    private int type;
    private String value = "";
    /** The named keys: {name, type, value}. */
    private final Vector<Object[]> keys = new Vector<Object[]>();

    /** In URL mode the input's %xx escapes are decoded. */
    public void setUrlMode(boolean urlMode)
        {
        this.urlMode = urlMode;
        }

    public void setInput(String input)
        {
        this.input = input == null ? "" : urlMode ? URLDecoder.decode(input.replace("+", "%2B"), StandardCharsets.UTF_8) : input;
        this.pos = 0;
        this.keys.clear();
        }

    /** Reads the next token; at the end of the segment ('/', '?', '#' or the end) it stays there. */
    public void nextToken()
        {
        while(pos < input.length() && input.charAt(pos) == ' ')
            {
            pos++;
            }
        if(pos >= input.length() || "/?#".indexOf(input.charAt(pos)) >= 0)
            {
            type = 1;
            value = "";
            return;
            }
        if(input.charAt(pos) == '\'')
            {
            StringBuilder text = new StringBuilder("'");
            int i = pos + 1;
            for(; i < input.length() && (input.charAt(i) != '\'' || input.startsWith("''", i)); i += input.charAt(i) == '\'' ? 2 : 1)
                {
                text.append(input.charAt(i));
                }
            type = i < input.length() ? 2 : 0;
            value = text.append('\'').toString();
            pos = i + 1;
            return;
            }
        int end = pos;
        while(end < input.length() && "()=,'/?# ".indexOf(input.charAt(end)) < 0)
            {
            end++;
            }
        value = input.substring(pos, end == pos ? pos + 1 : end);
        type = end == pos ? 0 : value.matches("-?\\d+(\\.\\d+)?") ? 3 : 4;
        pos += value.length();
        }

    /**
     * Moves past the table's name (the path's last segment of that name) and reads the keys after it; when the path
     * has no segment of that name, the token is unreadable (0).
     */
    public void skipTable(String tableName)
        {
        Matcher m = Pattern.compile("(?:^|/)" + Pattern.quote(tableName) + "(?=[(/?#]|$)", Pattern.CASE_INSENSITIVE).matcher(input);
        int end = -1;
        while(m.find())
            {
            end = m.end();
            }
        if(end < 0)
            {
            unreadable();
            return;
            }
        pos = end;
        nextToken();
        if(is("("))
            {
            readKeys();
            }
        }

    private void readKeys()
        {
        nextToken();
        if(is(")"))
            {
            type = 1;
            return;
            }
        Object[] single = null;
        while(true)
            {
            int t = type;
            String v = value;
            nextToken();
            if(t == 4 && is("="))
                {
                nextToken();
                keys.add(new Object[] {v, type, value});
                nextToken();
                }
            else if(single == null && keys.isEmpty())
                {
                single = new Object[] {null, t, v};
                }
            else
                {
                unreadable();
                return;
                }
            if(is(")"))
                {
                break;
                }
            if(!is(","))
                {
                unreadable();
                return;
                }
            nextToken();
            }
        if(single != null)
            {
            type = (Integer)single[1];
            value = (String)single[2];
            }
        }

    private void unreadable()
        {
        keys.clear();
        type = 0;
        value = "";
        }

    private boolean is(String symbol)
        {
        return type == 0 && value.equals(symbol);
        }

    public int tokenType()
        {
        return type;
        }

    public String tokenValue()
        {
        return value;
        }

    /** Whether the segment names the key, in any case; if so, its value becomes the current token. */
    public boolean hasKey(String name)
        {
        for(Object[] key : keys)
            {
            if(((String)key[0]).equalsIgnoreCase(name))
                {
                type = (Integer)key[1];
                value = (String)key[2];
                return true;
                }
            }
        return false;
        }

    /** The number of keys the segment names. */
    public int keyCount()
        {
        return keys.size();
        }

    public String keyName(int i)
        {
        return (String)keys.get(i)[0];
        }
    }
