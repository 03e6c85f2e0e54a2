package AltaVia;

/**
 * A clone-able holder for attached data.
 */
public class BinaryAttachment extends BaseNode {
  private String name = "";
  private byte[] data = new byte[0];
  private boolean flag = false;

  /**
   * Initializes a new instance of BinaryAttachment.
   */
  public BinaryAttachment() {
  }

  /**
   * Initializes a new instance of BinaryAttachment.
   * @param name
   * @param data
   * @param flag
   */
  public BinaryAttachment(String name, byte[] data, boolean flag) {
    this.name = name;
    // The array is stored by reference, so later changes the caller makes to it show through here.
    // setData, by contrast, passes its argument through HeaderUtil.copyBytes first.
    this.data = data;
    this.flag = flag;
  }

  /**
   * The name.
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * The handled data's byte[] array.
   * @return the data
   */
  public byte[] getData() {
    return data;
  }

  /**
   * The flag.
   * @return the flag
   */
  public boolean isFlag() {
    return flag;
  }

  /**
   * Sets the value for 'data'.
   */
  public void setData(byte[] val) {
    val = HeaderUtil.copyBytes(val);
    
    this.data = val;
  }

  /**
   * Generate a clone version of the object.
   * @return the cloned object.
   * @see Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to BaseNode. This method does not duplicate the data array itself.
    return super.clone();
  }
}
