/*
 * Marks SQL functions as date functions; it adds no members.
 */
package AltaVia;

public interface DateFunction extends SqlFunction {

}
