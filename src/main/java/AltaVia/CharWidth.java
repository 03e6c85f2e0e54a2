package AltaVia;

/**
 * Holds an encoding id and the number of bytes per character. This class is not public.
 */
class CharWidth {
	public int encodingId = 0;
	public int auxValue = 0;
	public int bytesPerChar = 1;

	public CharWidth(int id) {
		encodingId = id;
		if (id == 1)
			bytesPerChar = 3;
	}

}
