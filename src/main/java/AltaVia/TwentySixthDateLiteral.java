package AltaVia;

/** The date literal LAST_N_YEARS. */
class TwentySixthDateLiteral extends LiteralHandler {

    /**
     * The literal's name is handed to LiteralHandler exactly as written here.
     */
    TwentySixthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_N_YEARS");
    }
}
