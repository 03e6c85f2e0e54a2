/*
 * Holds a process-wide list of date-literal handlers and finds the one that matches a function
 * named with the "L_" prefix. The list is built lazily, at most once, from the AllowDateLiterals
 * setting. Each lookup returns a fresh handler instance, which may be given an integer value from
 * the function's single parameter.
 */
package AltaVia;

import java.sql.Types;
import java.util.ArrayList;

class LiteralHandlers {


    /**
     * Guards the one-time build of the handler list.
     */
    private static Object lock = new Object();
    /**
     * Volatile, so a thread that sees a non-null list also sees it fully filled. It stays null
     * when the setting is empty or not "All".
     */
    protected static volatile ArrayList<LiteralHandler> handlers = null;

    protected static void initHandlers(ParserContext ctx)
    {
        // Unlocked fast path once the list exists.
        if(handlers != null) {
            return;
        }

        String str;
        str = ProcedureRegistry.DEFAULT_SETTINGS.getOption(ProviderOption.AllowDateLiterals, "All");
        // An empty setting leaves the list null, so every lookup returns null.
        if(StringUtils.isNullOrEmpty(str)) {
            return;
        }
        synchronized (lock) {
            // Checked again under the lock so that two threads racing past the first check build
            // the list only once.
            if(handlers != null) {
                return;
            }

            // Only the value "All" builds the list. Any other non-empty value leaves it null, and
            // each later call takes the lock again.
            if (StringUtils.isEqual("All",str)) {
                ArrayList<LiteralHandler> handlers = new ArrayList<>(); // published once filled
                handlers.add(new FirstDateLiteral(ctx));
                handlers.add(new SecondDateLiteral(ctx));
                handlers.add(new ThirdDateLiteral(ctx));
                handlers.add(new FourthDateLiteral(ctx));
                handlers.add(new FifthDateLiteral(ctx));
                handlers.add(new SixthDateLiteral(ctx));
                handlers.add(new SeventhDateLiteral(ctx));
                handlers.add(new EighthDateLiteral(ctx));
                handlers.add(new NinthDateLiteral(ctx));
                handlers.add(new TenthDateLiteral(ctx));
                handlers.add(new EleventhDateLiteral(ctx));
                handlers.add(new TwelfthDateLiteral(ctx));
                handlers.add(new ThirteenthDateLiteral(ctx));
                handlers.add(new FourteenthDateLiteral(ctx));
                handlers.add(new FifteenthDateLiteral(ctx));

                handlers.add(new SixteenthDateLiteral(ctx));
                handlers.add(new SeventeenthDateLiteral(ctx));
                handlers.add(new EighteenthDateLiteral(ctx));
                handlers.add(new NineteenthDateLiteral(ctx));
                handlers.add(new TwentiethDateLiteral(ctx));
                handlers.add(new TwentyFirstDateLiteral(ctx));
                handlers.add(new TwentySecondDateLiteral(ctx));
                handlers.add(new TwentyThirdDateLiteral(ctx));
                handlers.add(new TwentyFourthDateLiteral(ctx));
                handlers.add(new TwentyFifthDateLiteral(ctx));
                handlers.add(new TwentySixthDateLiteral(ctx));
                handlers.add(new TwentySeventhDateLiteral(ctx));
                // The field is assigned only after every handler is added, so readers never see a
                // partly filled list.
                LiteralHandlers.handlers = handlers;
            }
        }
    }

    protected static LiteralHandler  findHandler(ExpressionFunction func, ParserContext ctx) throws Exception {

        String name;
        String literalName;
        LiteralHandler handler;
        ExpressionList pl;
        MappedExpression  me;
        LiteralValue lv;
        int days;

        if( func == null || func.getName() == null) {
            return null;
        }

        name = func.getName();

        if( !StringUtils.startsWith(name, "L_", false)) {
            return null;
        }
        // Drops the two-character prefix, so "L_X" gives the handler name "X".
        literalName = name.substring(2, name.length() );

        initHandlers(ctx);
        if ( handlers == null){
            return null;
        }

        for (int i = 0 ; i <  handlers.size(); i ++ ) {
            handler = handlers.get(i);
            if ( ! StringUtils.isEqual(literalName, handler.getName()) ) {
                continue;
            }

            // The listed handlers act only as templates for matching by name. A new instance is
            // made so that setValue never changes the shared one. This needs each handler class to
            // declare a constructor taking ParserContext, or reflection throws.
            handler = handler.getClass().getDeclaredConstructor(ParserContext.class).newInstance(ctx); // its own value
            pl = func.getParams();

            // With no parameters, the handler is returned without a value set. A first parameter
            // that is not a MappedExpression fails the cast. Any other shape, such as two
            // parameters or a non-integer literal, throws.
            if (pl.size() > 0) {
                me = (MappedExpression) pl.get(0);
                lv = me.getLiteral();

                if (pl.size() == 1 &&  lv.getType() == Types.INTEGER && lv.getInt(0) > 0) {
                    days = lv.getInt(1);
                    handler.setValue(days);
                }
                else {
                    throw ExceptionFactory.create("Invalid parameter in literal '{0}'", name);
                }
            }

            return handler;
        }
        return null;
    }

}
