/*
 * Wraps a single private string, exposed read-only through getValue.
 */
package AltaVia;

class ValueHolder {
	private String value;
	
	public String getValue(){
		return value;
	}
}
