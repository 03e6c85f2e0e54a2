/*
 * Holds an id, index and bytes; the two-argument constructor appends data to buffer, leaving data
 * and index at their defaults.
 */
package AltaVia;

class Frame {
	
	public int id = -1;
	
	public int index = -1;	
	
	public TextBuffer buffer = new TextBuffer();	

	public byte[] data = FipsConfig.EMPTY_BYTES;	

	public Frame() {
		
	}

	public Frame (int id, byte[] data) {
		this.id = id;
		this.buffer.append(data);
	}
	
}
