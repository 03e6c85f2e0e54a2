/*
 * Callback that fills a boolean flag array for one stage and level.
 */
package AltaVia;

public interface FlagFiller extends BaseFlags  {
	
	void setFlags(int stage, int level, boolean[] flags);
}
