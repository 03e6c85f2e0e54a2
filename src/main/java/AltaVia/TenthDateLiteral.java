package AltaVia;

/** The date literal LAST_90_DAYS. */
class TenthDateLiteral extends LiteralHandler {

    TenthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_90_DAYS");
    }
}
