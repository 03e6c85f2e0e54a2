package AltaVia;

/** The date literal TODAY. */
class SecondDateLiteral extends LiteralHandler {

    SecondDateLiteral(ParserContext ctx) {
        super(ctx, "TODAY");
    }
}
