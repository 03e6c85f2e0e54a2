package AltaVia;

/** The date literal NEXT_N_QUARTERS. */
class TwentySecondDateLiteral extends LiteralHandler {

    /**
     * The literal's name is handed to LiteralHandler exactly as written here.
     */
    TwentySecondDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_N_QUARTERS");
    }
}
