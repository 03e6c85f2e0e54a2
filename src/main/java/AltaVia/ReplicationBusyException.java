/*
 * Checked exception whose toString puts "Replication busy: " before the message.
 */
package AltaVia;

public class ReplicationBusyException extends Exception 
{
  //--- Constructor --- 
  public ReplicationBusyException(String message)
  {
    super(message);
  }
  
  //--- toString function ---
  @Override
  public String toString()
  {
    return "Replication busy: "+this.getMessage();
  }
}
