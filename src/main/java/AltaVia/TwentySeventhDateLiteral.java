package AltaVia;

/** The date literal NEXT_N_YEARS. */
class TwentySeventhDateLiteral extends LiteralHandler {

    /**
     * The literal's name is handed to LiteralHandler exactly as written here.
     */
    TwentySeventhDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_N_YEARS");
    }
}
