/*
 * Keeps an indexed list of header name/value pairs, optionally preloaded with 99 fixed entries,
 * and answers lookups by index, by name, or by name and value. The constructor decides whether the
 * fixed entries come first; addEntry appends each new pair after them, so appended pairs start at
 * index 99 with the fixed entries or at 0 without. Lookups scan from index 0 and return the first
 * hit, so a fixed entry is found before any appended pair with the same name or value. Only
 * addEntry changes tableSize and entryCount; the fixed entries count toward neither.
 */
package AltaVia;

import java.util.Vector;

class HeaderTable {
   /**
    * Raw Vector of HeaderField; every index handed out by addEntry or a lookup is a position in
    * this list.
    */
   private Vector entries = new Vector();
   /**
    * When true, the list starts empty instead of holding the fixed entries.
    */
   private boolean skipStaticTable;
   public long maxTableSize = 0L;
   /**
    * Counts only pairs added through addEntry, so it differs from the list size whenever the fixed
    * entries are loaded.
    */
   private long entryCount = 0L;
   private long capacity = 0L;
   /**
    * Grows only in addEntry within this class.
    */
   public long tableSize = 0L;
   public long evictedSize = 0L;

   public HeaderTable(boolean skipStaticTable) {
      this.skipStaticTable = skipStaticTable;
      if (!this.skipStaticTable) {
         this.initStaticTable();
      }

   }

   public long getCapacity() {
      return this.capacity;
   }

   public void setCapacity(long capacity) {
      this.capacity = capacity;
   }

   public long getEntryCount() {
      return this.entryCount;
   }

   /**
    * Matches the name ignoring case but the value exactly, and returns the lowest matching index
    * or -1; with the fixed entries, ":METHOD" with "GET" gives 17, while ":method" with "get"
    * gives -1.
    */
   public int indexOfEntry(String name, String value) {
      for(int index = 0; index < this.entries.size(); ++index) {
         HeaderField field = (HeaderField)this.entries.get(index);
         if (StringUtils.equalsIgnoreCase(field.getName(), name) && field.getValue().equals(value)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns the first index whose name matches ignoring case, or -1; with the fixed entries,
    * ":method" gives 15, the CONNECT entry, although seven entries share that name.
    */
   public int indexOfName(String name) {
      for(int index = 0; index < this.entries.size(); ++index) {
         if (StringUtils.equalsIgnoreCase(((HeaderField)this.entries.get(index)).getName(), name)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * An index outside 0 to size minus 1 makes Vector.get throw ArrayIndexOutOfBoundsException.
    */
   public HeaderField getEntry(int index) {
      return (HeaderField)this.entries.get(index);
   }

   public boolean shouldEvict(String name, String value) {
      return false;
   }

   /**
    * Appends without checking for duplicates, so adding an existing pair creates a second entry
    * whose index the lookups never return, since they stop at the first match.
    */
   public int addEntry(String name, String value) {
      this.entries.add(new HeaderField(name, value));
      // Sizes use string lengths in chars plus a fixed 32 per entry; with the fixed entries
      // loaded, adding "x-id" with "42" adds 38 and returns index 99.
      this.tableSize += name.length() + value.length() + 32;
      ++this.entryCount;
      return this.entries.size() - 1;
   }

   /**
    * Replaces the list with 99 pairs in a fixed order, indexes 0 to 98; anything that stores these
    * indexes depends on the order, so inserting, removing or reordering a line shifts every later
    * index.
    */
   private void initStaticTable() {
      this.entries = new Vector();
      this.entries.add(new HeaderField(":authority", ""));
      this.entries.add(new HeaderField(":path", "/"));
      this.entries.add(new HeaderField("age", "0"));
      this.entries.add(new HeaderField("content-disposition", ""));
      this.entries.add(new HeaderField("content-length", "0"));
      this.entries.add(new HeaderField("cookie", ""));
      this.entries.add(new HeaderField("date", ""));
      this.entries.add(new HeaderField("etag", ""));
      this.entries.add(new HeaderField("if-modified-since", ""));
      this.entries.add(new HeaderField("if-none-match", ""));
      this.entries.add(new HeaderField("last-modified", ""));
      this.entries.add(new HeaderField("link", ""));
      this.entries.add(new HeaderField("location", ""));
      this.entries.add(new HeaderField("referer", ""));
      this.entries.add(new HeaderField("set-cookie", ""));
      // The seven ":method" entries share a name and differ only by value, occupying indexes 15 to
      // 21.
      this.entries.add(new HeaderField(":method", "CONNECT"));
      this.entries.add(new HeaderField(":method", "DELETE"));
      this.entries.add(new HeaderField(":method", "GET"));
      this.entries.add(new HeaderField(":method", "HEAD"));
      this.entries.add(new HeaderField(":method", "OPTIONS"));
      this.entries.add(new HeaderField(":method", "POST"));
      this.entries.add(new HeaderField(":method", "PUT"));
      this.entries.add(new HeaderField(":scheme", "http"));
      this.entries.add(new HeaderField(":scheme", "https"));
      // The ":status" entries form two runs, indexes 24 to 28 here and 63 to 71 further down.
      this.entries.add(new HeaderField(":status", "103"));
      this.entries.add(new HeaderField(":status", "200"));
      this.entries.add(new HeaderField(":status", "304"));
      this.entries.add(new HeaderField(":status", "404"));
      this.entries.add(new HeaderField(":status", "503"));
      this.entries.add(new HeaderField("accept", "*/*"));
      this.entries.add(new HeaderField("accept", "application/dns-message"));
      this.entries.add(new HeaderField("accept-encoding", "gzip, deflate, br"));
      this.entries.add(new HeaderField("accept-ranges", "bytes"));
      this.entries.add(new HeaderField("access-control-allow-headers", "cache-control"));
      this.entries.add(new HeaderField("access-control-allow-headers", "content-type"));
      this.entries.add(new HeaderField("access-control-allow-origin", "*"));
      this.entries.add(new HeaderField("cache-control", "max-age=0"));
      this.entries.add(new HeaderField("cache-control", "max-age=2592000"));
      this.entries.add(new HeaderField("cache-control", "max-age=604800"));
      this.entries.add(new HeaderField("cache-control", "no-cache"));
      this.entries.add(new HeaderField("cache-control", "no-store"));
      this.entries.add(new HeaderField("cache-control", "public, max-age=31536000"));
      this.entries.add(new HeaderField("content-encoding", "br"));
      this.entries.add(new HeaderField("content-encoding", "gzip"));
      this.entries.add(new HeaderField("content-type", "application/dns-message"));
      this.entries.add(new HeaderField("content-type", "application/javascript"));
      this.entries.add(new HeaderField("content-type", "application/json"));
      this.entries.add(new HeaderField("content-type", "application/x-www-form-urlencoded"));
      this.entries.add(new HeaderField("content-type", "image/gif"));
      this.entries.add(new HeaderField("content-type", "image/jpeg"));
      this.entries.add(new HeaderField("content-type", "image/png"));
      this.entries.add(new HeaderField("content-type", "text/css"));
      this.entries.add(new HeaderField("content-type", "text/html; charset=utf-8"));
      this.entries.add(new HeaderField("content-type", "text/plain"));
      this.entries.add(new HeaderField("content-type", "text/plain;charset=utf-8"));
      this.entries.add(new HeaderField("range", "bytes=0-"));
      this.entries.add(new HeaderField("strict-transport-security", "max-age=31536000"));
      this.entries.add(new HeaderField("strict-transport-security", "max-age=31536000; includesubdomains"));
      this.entries.add(new HeaderField("strict-transport-security", "max-age=31536000; includesubdomains; preload"));
      this.entries.add(new HeaderField("vary", "accept-encoding"));
      this.entries.add(new HeaderField("vary", "origin"));
      this.entries.add(new HeaderField("x-content-type-options", "nosniff"));
      this.entries.add(new HeaderField("x-xss-protection", "1; mode=block"));
      // ":status" with "100" matches index 63, yet indexOfName(":status") still gives 24.
      this.entries.add(new HeaderField(":status", "100"));
      this.entries.add(new HeaderField(":status", "204"));
      this.entries.add(new HeaderField(":status", "206"));
      this.entries.add(new HeaderField(":status", "302"));
      this.entries.add(new HeaderField(":status", "400"));
      this.entries.add(new HeaderField(":status", "403"));
      this.entries.add(new HeaderField(":status", "421"));
      this.entries.add(new HeaderField(":status", "425"));
      this.entries.add(new HeaderField(":status", "500"));
      this.entries.add(new HeaderField("accept-language", ""));
      this.entries.add(new HeaderField("access-control-allow-credentials", "FALSE"));
      this.entries.add(new HeaderField("access-control-allow-credentials", "TRUE"));
      this.entries.add(new HeaderField("access-control-allow-headers", "*"));
      this.entries.add(new HeaderField("access-control-allow-methods", "get"));
      this.entries.add(new HeaderField("access-control-allow-methods", "get, post, options"));
      this.entries.add(new HeaderField("access-control-allow-methods", "options"));
      this.entries.add(new HeaderField("access-control-expose-headers", "content-length"));
      this.entries.add(new HeaderField("access-control-request-headers", "content-type"));
      this.entries.add(new HeaderField("access-control-request-method", "get"));
      this.entries.add(new HeaderField("access-control-request-method", "post"));
      this.entries.add(new HeaderField("alt-svc", "clear"));
      this.entries.add(new HeaderField("authorization", ""));
      this.entries.add(new HeaderField("content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'"));
      this.entries.add(new HeaderField("early-data", "1"));
      this.entries.add(new HeaderField("expect-ct", ""));
      this.entries.add(new HeaderField("forwarded", ""));
      this.entries.add(new HeaderField("if-range", ""));
      this.entries.add(new HeaderField("origin", ""));
      this.entries.add(new HeaderField("purpose", "prefetch"));
      this.entries.add(new HeaderField("server", ""));
      this.entries.add(new HeaderField("timing-allow-origin", "*"));
      this.entries.add(new HeaderField("upgrade-insecure-requests", "1"));
      this.entries.add(new HeaderField("user-agent", ""));
      this.entries.add(new HeaderField("x-forwarded-for", ""));
      this.entries.add(new HeaderField("x-frame-options", "deny"));
      this.entries.add(new HeaderField("x-frame-options", "sameorigin"));
   }
}
