/*
 * Parses and holds a LOADFOLDER statement: an optional INTO target followed by an optional WITH
 * list of name = expression options. The constructor reads the tokens in order, and parseOptions
 * checks each option as it is added. A Projection option's string value is parsed into column
 * aliases, and setProjection replaces the Projection entry with one holding the reformatted list.
 * clone builds an empty statement and copies the lists through copyFrom.
 */
package AltaVia;

public class LoadFolderStatement
        extends SqlStatement {
    /**
     * Options in source order, each a name with its expression; the Projection entry is the one
     * rewritten by setProjection.
     */
    private ItemList<StatementOption> options = new ItemList<>();
    /**
     * Column aliases taken from the Projection option.
     */
    private ItemList<Expression> projection = new ItemList<>();
    private ItemList<DataTypeMapping> sorts = new ItemList<>();

    public LoadFolderStatement(SqlContext parent) {
        super(parent);
    }

    public LoadFolderStatement(Tokenizer tokens, SqlContext parent) throws Exception {
        super(parent);
        // Skips the first token before checking for the optional INTO clause.
        tokens.next();
        if (tokens.peek().is("INTO")) {
            tokens.next();
            this.target = StatementParser.parseTarget(tokens, parent);
            this.targetName = this.target.getName();
        }
        // This next() consumes the token after the target whether or not it is WITH; when it is
        // WITH, one more token is consumed before the options, which must be followed by ')'.
        if (tokens.next().is("WITH")) {
            tokens.next();
            this.parseOptions(this.options, tokens);
            tokens.expect(")");
        }
    }

    private void parseOptions(ItemList<StatementOption> options, Tokenizer tokens) throws Exception {
        Token opt = null;
        while (true) {
            // Each option is name = expression; the loop stops at the first option not followed by
            // ','.
            opt = tokens.next();
            tokens.expect("=");
            MappedExpression me = StatementParser.parseExpression(tokens, this);
            if (opt.value.equals("OnModified")) {
                String mode = (String) me.getLiteral().getValue();
                // The comparison is case-sensitive, so 'append' is rejected.
                if (!mode.equals("APPEND") && !mode.equals("UPSERT")) {
                    throw tokens.error(new StringBuilder().append("Wrong value for OnModified: '").append(mode).append("'. Allowed values are ").append("UPSERT").append(" and ").append("APPEND").toString());
                }
            }
            // The option is stored before the Projection and unsupported-name checks; for
            // Projection, setProjection then swaps this raw entry for one holding the reformatted
            // projection.
            options.add(new StatementOption(opt.value, me));
            if (opt.value.equals("Projection")) {
                this.setProjection(this.parseProjection((String) me.getLiteral().getValue()));
            }
            if (opt.value.equals("OnSuccess") || opt.value.equals("OnError") || opt.value.equals("OnSuccessFolder") || opt.value.equals("OnErrorFolder")) {
                throw ExceptionFactory.create(new StringBuilder().append("Option ").append(opt.value).append(" not supported yet.").toString(), "");
            }
            if (!tokens.peek().is(",")) break;
            tokens.next();
        }
    }

    public void setProjection(ItemList<Expression> projection) throws Exception {
        int p;
        StatementOption op;
        this.projection = projection;
        // Removes only the first option named Projection, ignoring case; null or an empty
        // projection just removes it without adding a new one.
        for (p = 0; p < this.options.size(); ++p) {
            op = this.options.get(p);
            if (!StringUtils.equalsIgnoreCase(op.getName(), "Projection")) continue;
            this.options.remove(op);
            break;
        }
        if (projection != null && projection.size() > 0) {
            ExpressionSource es = new ExpressionSource(LiteralType.STRING, ExpressionFormatter.getInstance().format(projection));
            op = new StatementOption("Projection", es);
            this.options.add(op);
        }
    }

    private ItemList<Expression> parseProjection(String projection) throws Exception {
        // Each entry is three tokens: a column, an unchecked middle token and an alias, so "a AS
        // x, b AS y" gives aliases (a, x) and (b, y).
        Tokenizer tokens = new Tokenizer(projection);
        ItemList<Expression> p = new ItemList<>();
        Token col = null;
        while (true) {
            col = tokens.next();
            tokens.next();
            Token alias = tokens.next();
            p.add(new ColumnAlias(col.value, alias.value));
            if (!tokens.peek().is(",")) break;
            tokens.next();
        }
        return p;
    }

    public ItemList<StatementOption> getOptions() {
        return this.options;
    }

    public String getCommandName() {
        return "LOADFOLDER";
    }

    @Override
    public void accept(SqlVisitor validator) throws Exception {
    }

    @Override
    public Object clone() {
        // The copy starts with a null parent, and copyFrom then fills in its state.
        LoadFolderStatement rval = new LoadFolderStatement(null);
        rval.copyFrom(this);
        return rval;
    }

    @Override
    protected void copyFrom(SqlStatement s) {
        super.copyFrom(s);
        // s must be a LoadFolderStatement or the cast fails; null lists stay null and the others
        // are copied with ItemList.clone.
        LoadFolderStatement lf = (LoadFolderStatement) s;
        this.sorts = lf.sorts == null ? null : (ItemList<DataTypeMapping>) lf.sorts.clone();
        this.projection = lf.projection == null ? null : (ItemList<Expression>) lf.projection.clone();
        this.options = lf.options == null ? null : (ItemList<StatementOption>) lf.options.clone();
    }
}
