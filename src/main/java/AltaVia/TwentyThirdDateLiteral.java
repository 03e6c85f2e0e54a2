package AltaVia;

/** The date literal LAST_YEAR. */
class TwentyThirdDateLiteral extends LiteralHandler {

    /**
     * The literal's name is handed to LiteralHandler exactly as written here.
     */
    TwentyThirdDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_YEAR");
    }
}
