package AltaVia;

/** The date literal LAST_N_QUARTERS. */
class TwentyFirstDateLiteral extends LiteralHandler {

    /**
     * The literal's name is handed to LiteralHandler exactly as written here.
     */
    TwentyFirstDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_N_QUARTERS");
    }
}
