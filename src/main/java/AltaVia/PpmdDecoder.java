package AltaVia;

/**
 * Decoder for PPMd compressed data.
 */
class PpmdDecoder extends StreamDecoder
{
  //--- Attributes ---
  private long unpackSize = 0;
  private PpmdModel model;
  
  //--- Constructor ---
  /**
   * Creates the decoder.
   *
   * @param unpackSize  Size used for the model memory allocation
   */
  public PpmdDecoder(long unpackSize)
  {
    super();
    this.unpackSize = unpackSize;
  }
  
    
  //--- Standard function ---
  @Override
  protected boolean decode()
  {
    try {
      // State 0 reads the header, 1 decodes, 14 runs the final block and 7 is done. A true result
      // means decoding has ended.
      switch (state) {
        // Read model order, alloc size
        case 0:
          int maxOrder = input.readBits(16);
          if (maxOrder == -1) {
            throw new ProtocolException(
               130, "Out of input.");
          }
          // The low 4 bits give order-1 and the next 8 bits give allocSize-1. For example, 0x0015
          // gives order 6 and allocSize 2.
          int order = (maxOrder & 0xF) + 1;
          int allocSize = ((maxOrder >> 4) & 0xFF) + 1;
          // A low nibble of 0 gives order 1, which is rejected.
          if (order < 2 || order > 16) {
            throw new ProtocolException(
              101, "Bad model order.");
          }
          if (allocSize < 1 || allocSize > 256) {
            throw new ProtocolException(
              101, "Bad allocation size.");
          }

          // Values are OK, allocate memory for model
          model = new PpmdModel(order, allocSize);
          if (!model.allocate(unpackSize)) {
            throw new ProtocolException(
              153, "Memory allocation for PPMd failed.");
          }
          // The top four header bits go to restart.
          model.restart(maxOrder >>> 12);

          // Continue with decoding
          state = 1;

        // Decode
        case 1:
          // Case 0 has no break, so decoding starts in the same call that read the header.
          int x = model.decodeBlock(input, output);

          if (x == 1) {
            // End of the compressed data
            state = 7;
            return true;
          }
          // False means not finished yet, and the next call resumes in state 1.
          return false;

        // Finish
        case 14:
          model.restart(0);
          model.decodeBlock(input, output);
          state = 7;

          return true;

        case 7:
          return false;

        default:
          throw new ProtocolException(
            199, "End of case statement.");
      }
    }
    catch (ProtocolException ex) {
      // State is kept, so a retry after more input resumes at the same step. In state 0 the header
      // is read again.
      if (ex.getCode() == 130) {
        // Running out of input is not an error, more data may follow
        return false;
      }
      else {
        throw ex;
      }
    }
    catch (Exception e) {
      // Any other failure, runtime ones included, is reported as code 101.
      throw new ProtocolException(
        101, "Error decoding compressed data.");
    }
  }
  
  @Override
  public void finish()
  {
    // This only switches state, and the final block is decoded on the next decode() call.
    state = 14;
  }
}
