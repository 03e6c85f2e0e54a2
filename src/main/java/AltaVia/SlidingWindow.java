package AltaVia;

/**
 * Uses a sliding window and circular buffer to hold historical data and
 * provides methods to read from and write to the circular buffer.
 */
public class SlidingWindow {
	private int     size    = 0;
	private int     mask    = 0;
	private int     pointer = 0;
	private int     used    = 0;
	private byte[]    buffer  = null;

	/**
	 * Sets the window size
	 * @param size window size.
	 */
	public SlidingWindow(int size) {
		this.size = size;
		// size must be a power of two, because the mask wraps positions. For example, size 8 gives
		// mask 7, so position 8 wraps to 0.
		mask = size - 1;
		buffer = new byte[size];
	}

	/**
	 * Writes one byte into the window.
	 * @param b One byte of data to be written
	 */
	public void writeByte(int b){
		used++;
		buffer[pointer++]=(byte)b;
		pointer &= mask;
	}

	/**
	 * Copies forwards through the buffer byte by byte, wrapping around its end.
	 * @param  src   Source Position in circular buffer.
	 * @param  len   Length of data to be copied forwards
	 * @param  dist  Distance back from the current position
	 */
	private void copyWithin(int src, int len, int dist){
		for(int i=0;i<len;i++){
			buffer[pointer++]=buffer[src++];
			pointer&=mask;
			src&=mask;
		}
	}

	/**
	 * Copies an earlier run of bytes to the current position.
	 * @param length length of data.
	 * @param distance how far back in the circular buffer the run starts
	 */
	public void copyMatch(int length, int distance){
		used+=length;
		// Example: size 8, pointer 2, distance 5 gives source (2 - 5) & 7 = 5.
		int source = (pointer - distance) & mask;
		
		// The bulk paths are used only when neither the source run nor the destination run reaches
		// the end of the buffer. Otherwise the copy goes byte by byte with wrapping.
		if(source > size - length || pointer >= size - length){
			copyWithin(source, length, distance);
		} else {
			// arraycopy is used only when the runs cannot overlap. With length greater than
			// distance, copying byte by byte re-reads bytes just written, repeating the last
			// distance bytes. For example, distance 1 and length 4 repeat one byte four times.
			if(length <= distance){
				System.arraycopy(buffer, source, buffer, pointer, length);
				pointer += length;
			} else {
				for(int i = 0; i < length; i++){
					buffer[pointer++] = buffer[source + i];
				}
			}
		}
	}

	/**
	 * Fills the window from the input
	 * @param  bitIn  input to read from
	 * @param  n maximum number of bytes to read
	 * @return number of bytes read
	 */
	public int fillFrom(BitInput bitIn, int n) throws JoseException{
		// n is limited to both the free space and the input available.
		int space = size - used;
		if(space < n){
			n = space;
		}
		int available = bitIn.available();
		if(available < n){
			n = available;
		}

		int remain = size - pointer;
		int readCount = n;

		// The read is split at the buffer end. The wrapped part is read only if the first part was
		// filled completely.
		if(n > remain){
			readCount = bitIn.read(buffer,pointer,remain);
			if(readCount == remain){
				readCount += bitIn.read(buffer, 0, n - remain);
			}
		} else {
			readCount = bitIn.read(buffer,pointer,n);
		}

		pointer = (pointer + readCount) & mask;
		used += readCount;
		return readCount;
	}

	/**
	 * Gets the free space left in the window
	 * @return Buffer size minus used bytes
	 */
	public int getFreeSpace(){
		return size-used;
	}

	/** 
	 * Gets the number of bytes held in the window
	 * @return Number of used bytes.
	 */
	public int getPendingCount(){
		return used;
	}

	/**
	 * reads from buffer and stores it in destination buffer
	 * @param  dest Destination to write Data to.
	 * @param  offset offset for array of dest.
	 * @param  length Available data that can be taken from buffer.
	 * @return length
	 */
	public int readInto(byte[] dest,int offset,int length) throws JoseException{
		// Takes the oldest pending bytes, or all of them when fewer than length are held.
		// windowStart is the exclusive end of that run. Example: size 8, pointer 2, used 5, length
		// 3 gives windowStart 0, so all three bytes come from positions 5 to 7.
		int windowStart=pointer;
		if(length > used){
			length = used;
		} else {
			windowStart = (pointer-used+length)&mask;
		}
		int firstCopy=length;
		int secondCopy=length-windowStart;

		// The run wraps. Its older part, at the end of the buffer, is copied first, then the part
		// starting at 0.
		if(secondCopy > 0){
			System.arraycopy(buffer,size-secondCopy,dest,offset, secondCopy);
			offset+=secondCopy;
			length=windowStart;
		}

		System.arraycopy(buffer,windowStart-length,dest,offset,length);
		// Consumes only the bytes returned. The buffer contents are left in place.
		used-=firstCopy;

		if(used < 0){
			throw new JoseException(199,"window not filled");
		}

		return firstCopy;
	}
}
