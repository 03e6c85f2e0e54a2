package AltaVia;

/** The date literal NEXT_WEEK. */
class SixthDateLiteral extends LiteralHandler {

    SixthDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_WEEK");
    }
}
