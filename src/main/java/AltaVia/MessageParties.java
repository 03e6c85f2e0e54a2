/*
 * Holds an ordered list of key/value string pairs under a name. Keys and values sit in two
 * parallel vectors that add, resize and clear keep at equal length, so index i names one pair.
 * Index getters return an empty string and setters do nothing when the index is out of range; the
 * boolean constructor sets the name to a fixed namespace ending in initiator or responder.
 */
package AltaVia;

import java.util.Vector;

/**
 * Simple Java Bean object for EBMS messages
 */
public class MessageParties extends BaseNode
{
   private Vector keys = new Vector();
   private Vector values = new Vector();
   private String name = "";

   public MessageParties()
   {
   }

   public MessageParties(boolean initiator)
   {
      name = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
      name += (initiator ? "initiator" : "responder");
   }

   public String getFirstKey()
   {
      return keys.size() > 0 ? (String) keys.get(0) : "";
   }

   public void add(String key, String value)
   {
      keys.add(key);
      values.add(value);
   }

   public String getFirstValue()
   {
      return values.size() > 0 ? (String) values.get(0) : "";
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public int size()
   {
      return keys.size();
   }

   public void resize(int sz)
   {
      // Growing fills new slots with null, so getKeyAt and getValueAt return null for them rather
      // than an empty string; shrinking drops trailing pairs.
      keys.setSize(sz);
      values.setSize(sz);
   }

   public String getKeyAt(int idx)
   {
      return idx >= 0 && idx < keys.size()
         ? (String)keys.get(idx)
         : "";
   }

   public void setKeyAt(int idx, String key)
   {
      if (idx >= 0 && idx < keys.size())
      {
         keys.setElementAt(key, idx);
      }
   }

   public String getValueAt(int idx)
   {
      return idx >= 0 && idx < values.size()
         ? (String)values.get(idx)
         : "";
   }

   public void setValueAt(int idx, String value)
   {
      if (idx >= 0 && idx < values.size())
      {
         values.setElementAt(value, idx);
      }
   }

   public void clear()
   {
      keys.clear();
      values.clear();
      // The name is reset too, so a namespace set by the constructor is lost.
      name = "";
   }
}
