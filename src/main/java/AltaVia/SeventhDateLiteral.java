package AltaVia;

/** The date literal LAST_MONTH. */
class SeventhDateLiteral extends LiteralHandler {

    SeventhDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_MONTH");
    }
}
