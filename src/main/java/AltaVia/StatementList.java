/*
 * Parses a SQL text into semicolon-separated statements held in one StatementBlock that has no
 * parent. parse walks the tokens, skips empty statements, picks a statement parser by the first
 * word, and requires a semicolon or the end after each statement; the accessors then read that
 * block.
 */
package AltaVia;

import java.util.List;

/**
 * The statements of a SQL text, separated by semicolons, in the order they run.
 */
public class StatementList {

    private final StatementBlock block;

    public StatementList(StatementBlock block) {
        this.block = block;
    }

    /**
     * Parses the statements of the text: CREATE SCHEMA, DROP SCHEMA, INSERT, UPSERT and LOADFOLDER; any other is
     * refused.
     */
    public static StatementList parse(String text) throws Exception {
        StatementBlock block = new StatementBlock(null);
        Tokenizer tokens = new Tokenizer(text);
        // Stray semicolons are skipped, so ";;INSERT ...;" yields one statement.
        while (!tokens.peek().isEnd()) {
            if (tokens.peek().is(";")) {
                tokens.next();
                continue;
            }
            block.add(parseStatement(tokens, block));
            Token end = tokens.peek();
            // After each statement only ; or the end may follow, so extra text after a complete
            // statement fails here.
            if (!end.isEnd() && !end.is(";")) {
                throw tokens.error(Messages.format("Expected the end of the statement but found {0}.", end.value));
            }
        }
        // A text of nothing but white space or semicolons leaves the block empty and is refused.
        if (block.getStatements().isEmpty()) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "The text holds no statement.");
        }
        return new StatementList(block);
    }

    private static SqlStatement parseStatement(Tokenizer tokens, StatementBlock block) throws Exception {
        Token verb = tokens.peek();
        // The verb is only peeked, so the tokenizer handed to the constructor still starts at
        // CREATE.
        if (verb.is("CREATE")) {
            return new CreateSchemaStatement(tokens, block);
        } else if (verb.is("DROP")) {
            tokens.next();
            tokens.expect("SCHEMA");
            TableName name = StatementParser.parseTarget(tokens, block);
            DropSchemaStatement drop = new DropSchemaStatement();
            // The schema name is read as a table name, so its schema part fills catalogName and
            // its last part schemaName.
            drop.catalogName = name.getSchema();
            drop.schemaName = name.getName();
            return drop;
        } else if (verb.is("INSERT")) {
            return new InsertStatement(tokens, block);
        } else if (verb.is("UPSERT")) {
            return new UpsertCommand(tokens, block);
        } else if (verb.is("LOADFOLDER")) {
            return new LoadFolderStatement(tokens, block);
        }
        throw tokens.error(Messages.format("The statement {0} is not supported.", verb.isEnd() ? "" : verb.value));
    }

    /** The first statement. */
    public SqlStatement first() {
        // For a list built by parse there is at least one statement, since parse refuses an empty
        // text.
        return block.getStatements().get(0);
    }

    public List<SqlStatement> getStatements() {
        return block.getStatements();
    }
}
