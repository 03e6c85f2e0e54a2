package AltaVia;

/** A caller's session in a script context: the user name rsb:restrict let in. */
public class HttpSession
{
	public String userName;
}
