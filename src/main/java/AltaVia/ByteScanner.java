/*
 * Tokenizes a byte array into successive values: unquoted atoms ended by a space, double-quoted
 * strings with their backslash escapes undone, parenthesized lists kept whole with their nesting,
 * and {n} literals whose n bytes follow a CRLF. A scanner keeps a read cursor and an exclusive
 * end. readValue moves the cursor past one value and one trailing space, while readQuoted searches
 * from the end without moving the cursor. The static helpers unescape bytes into a ByteWriter and
 * build escaped quoted text.
 */
package AltaVia;

class ByteScanner {
    private byte[] bytes;
    /**
     * position is the next byte to read and end is exclusive; the constructor narrows each by one
     * when it strips enclosing parentheses.
     */
    private int position = 0;
    private int end;

    ByteScanner(byte[] bytes) {
        this( bytes, false );
    }

    ByteScanner(byte[] bytes, boolean skipParentheses) {
        this.bytes = bytes;
        this.end = bytes.length;

        // Each parenthesis is stripped on its own, so "(a b" loses only the '(' and scans with
        // position 1 and end 4.
        if ( skipParentheses && end > 0 ) {
            if ( this.bytes[0] == '(' )
                position++;
            if ( this.bytes[end - 1] == ')' )
                end--;
        }
    }

    byte[] readValue() {
        return readValue( true );
    }

    byte[] readValue(boolean cutLeftChar) {
        // Returns the shared empty array, not null, once the cursor has reached end.
        if ( !hasMore() )
            return FipsConfig.EMPTY_BYTES;

        try {
            int valueStart = position;
            byte ch = bytes[position++];
            while ( ch == ' ' )
                ch = bytes[position++];

            byte[] r;
            switch (ch) {
                case '(':
                    // Counts nesting so only the ')' matching the opening one ends the list; the
                    // returned bytes keep both outer parentheses, so "(a (b) c) d" yields "(a (b)
                    // c)" and leaves the cursor on 'd'.
                    int level = 1;
                    while ( position < end ) {
                        byte b = bytes[position++];
                        switch ( (char)b ) {
                            case '"':
                                // Jumps over a quoted string so parentheses inside it are not
                                // counted; a quote after an odd run of backslashes is escaped and
                                // the search goes on, while an even run such as \\" leaves it as
                                // the closing quote. With no closing quote, findForward gives -1,
                                // the array access throws, and the catch below returns an empty
                                // result.
                                int idx = findForward( (byte)'"', position );
                                while ( bytes[idx - 1] == '\\' ) {
                                    if ( bytes[idx - 1] != '\\' )
                                        break;
                                    else {
                                        int backslashes = 1;
                                        while ( bytes[idx - 1 - backslashes] == '\\' )
                                            backslashes++;
                                        if ( backslashes % 2 == 0 )
                                            break;
                                    }
                                    idx = findForward( (byte)'"', idx + 1 );
                                }
                                position = idx + 1;
                                break;

                            case '(':
                                level++;
                                break;
                            case ')':
                                level--;
                                break;

                            case '{':
                                // Skips a literal inside the list: the digits between the braces
                                // give a byte count, then the CRLF and that many bytes are passed
                                // over unread, so parentheses in literal data do not change level.
                                int markerIdx = findForward( (byte)'}', position );
                                int len = Integer.parseInt( new String( bytes, position, markerIdx - position ) );
                                position = markerIdx + 1 + "\r\n".length() + len;
                                break;
                        }

                        if ( level == 0 )
                            break;
                    }

                    int rightClosing = position;

                    // skip one space after right parenthese
                    if ( position < end && bytes[position] == ' ' )
                        position++;
                    r = copyRange( valueStart, rightClosing );
                    break;

                case '"':
                    ByteWriter s = new ByteWriter();
                    // readQuotedInto stops on the closing quote; adding 2 steps past that quote
                    // and the one byte after it, taken to be the separating space. For input
                    // "a\"b" x the bytes a"b are returned and the cursor lands on x.
                    position = readQuotedInto(bytes, position, s) + 2;
                    r = s.toByteArray();
                    break;

                case '{':
                    int markerIdx = findForward( (byte)'}', position );
                    // For {5}\r\nhello rest the count is 5, the cursor moves to markerIdx + 1 + 2
                    // + 5, and hello is returned without its header; the two bytes after '}' are
                    // not checked, and a non-numeric count throws NumberFormatException, which
                    // this method does not catch.
                    int len = Integer.parseInt( new String( bytes, valueStart + 1, markerIdx - valueStart - 1 ) );
                    position = markerIdx + 1 + "\r\n".length() + len;
                    int rightCurly = position;

                    // skip one space after right brace
                    if ( position < end && bytes[position] == ' ' )
                        position++;
                    r = copyRange( markerIdx + 1 + "\r\n".length(), rightCurly );
                    break;

                default:
                    // An atom runs to the next space; with no space findForward returns -1, which
                    // makes position 0, so the cursor is set to end + 1 and the copy runs through
                    // end. For "abc def" the space is at 3, giving abc and a cursor at 4.
                    position = findForward( (byte)' ', position ) + 1;
                    if ( position == 0 )
                        position = end + 1;
                    r = copyRange( valueStart, position - 1 );
                    break;
            }

            return r;
        } catch ( IndexOutOfBoundsException e ) {
            // A read past the array, from a missing delimiter or a literal count larger than the
            // data, ends scanning: the cursor moves to end so hasMore becomes false.
            position = end;
            return FipsConfig.EMPTY_BYTES;
        }
    }

    byte[] readQuoted() {
        if ( !hasMore() )
            return FipsConfig.EMPTY_BYTES;
        try {
            // last quote and the unescaped quote before it
            int rightQuote = findLast( (byte)'"' );
            int leftQuote = findBackward( (byte)'"', rightQuote - 1 );
            // Steps left past any quote preceded by a backslash; the search covers the array from
            // end down to index 0 whatever the cursor is, and the cursor is not moved.
            while ( leftQuote > 0 && bytes[leftQuote - 1] == '\\' )
                leftQuote = findBackward( (byte)'"', leftQuote - 1 );

            // The bytes between the quotes are returned still escaped; with no quote at all this
            // becomes copyRange(0, -1), whose NegativeArraySizeException yields the empty array.
            byte[] r = copyRange( leftQuote + 1, rightQuote );
            return r;
        } catch ( IndexOutOfBoundsException | NegativeArraySizeException e ) {
            return FipsConfig.EMPTY_BYTES;
        }
    }

    /**
     * Copies from position up to the next unescaped quote, turning \" into " and \\ into \, and
     * returns that quote's index, or bytes.length if there is none; it is bounded by the array
     * length, not by end.
     */
    static int readQuotedInto(byte[] bytes, int position, ByteWriter sb) {
        while ( position < bytes.length ) {
            byte ch = bytes[position];
            if ( ch == '"' )
                break;
            // A backslash in the last byte has nothing to escape and is copied as is.
            if ( ch == '\\' && position < bytes.length - 1 ) {
                position++;
                byte next = bytes[position];
                // the backslash is kept unless it escapes a quote or a backslash
                if ( next != '"' && next != '\\' )
                    sb.append( ch );
                ch = next;
            }
            sb.append( ch );
            position++;
        }
        return position;
    }

    /**
     * Escapes each backslash and quote and wraps the result in quotes; with explicit set, such a
     * character in the first or last position is dropped instead, so "ab" given with its
     * surrounding quotes comes back as "ab" rather than as escaped quotes.
     */
    static String quote(String s, boolean explicit) {
        StringBuffer out = new StringBuffer();
        for ( int i = 0; i < s.length(); i++ ) {
            char ch = s.charAt( i );
            if ( ch == '\\' || ch == '"' ) {
                // leading and trailing quotes/backslashes are dropped
                if ( explicit && (i == 0 || i + 1 == s.length()) )
                    continue;
                out.append( '\\' );
            }
            out.append( ch );
        }
        return '"' + out.toString() + '"';
    }

    boolean hasMore() {
        return position < end;
    }

    /**
     * Searches from startIndex up to end, exclusive; callers treat -1 as not found.
     */
    private int findForward(byte ch, int startIndex) {
        for ( int idx = startIndex; idx < end; idx++ )
            if ( bytes[idx] == ch )
                return idx;
        return -1;
    }

    private int findLast(byte ch) {
        return findBackward( ch, end - 1 );
    }

    /**
     * Searches down to index 0, not stopping at the scanner's start position.
     */
    private int findBackward(byte ch, int startIndex) {
        for ( int idx = startIndex; idx >= 0; idx-- )
            if ( bytes[idx] == ch )
                return idx;
        return -1;
    }

    /**
     * Copies bytes[from, to); a negative length or a range past the array throws, and the read
     * methods catch that.
     */
    private byte[] copyRange(int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy( bytes, from, r, 0, to - from );
        return r;
    }
}
