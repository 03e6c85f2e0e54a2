package AltaVia;

/** The date literal YESTERDAY. */
class FirstDateLiteral extends LiteralHandler {

    FirstDateLiteral(ParserContext ctx) {
        super(ctx, "YESTERDAY");
    }
}
