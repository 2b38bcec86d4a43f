package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Character stream of the SMARTS token managers. Characters are read from the reader on demand
 * and kept from the start of the current token, so a token manager can read ahead and back up.
 * The line and column of every kept character are recorded for the token positions.
 */
public class SimpleCharStream {
    private Reader reader;
    private char[] buffer = new char[256];
    private int[] lines = new int[256];
    private int[] columns = new int[256];
    /**
     * Number of characters held in buffer.
     */
    private int count;
    /**
     * Index of the last character handed out, -1 before the first one.
     */
    private int pos = -1;
    private int tokenBegin;
    /**
     * Line and column of the next character read from the reader.
     */
    private int line;
    private int column;
    private boolean prevCR;

    public SimpleCharStream(Reader stream, int startLine, int startColumn) {
        reInit(stream, startLine, startColumn);
    }

    public SimpleCharStream(InputStream stream, int startLine, int startColumn) {
        this(new InputStreamReader(stream), startLine, startColumn);
    }

    public void reInit(Reader stream, int startLine, int startColumn) {
        reader = stream;
        count = 0;
        pos = -1;
        tokenBegin = 0;
        line = startLine;
        column = startColumn;
        prevCR = false;
    }

    public void reInit(InputStream stream, int startLine, int startColumn) {
        reInit(new InputStreamReader(stream), startLine, startColumn);
    }

    /**
     * Starts a new token with the next character. The characters before it are dropped.
     * @throws IOException at the end of the input
     */
    public char beginToken() throws IOException {
        int kept = count - (pos + 1);
        if (pos + 1 > 0) {
            System.arraycopy(buffer, pos + 1, buffer, 0, kept);
            System.arraycopy(lines, pos + 1, lines, 0, kept);
            System.arraycopy(columns, pos + 1, columns, 0, kept);
            count = kept;
            pos = -1;
        }
        tokenBegin = pos + 1;
        return readChar();
    }

    /**
     * Returns the next character: one backed up over, or a new one from the reader.
     * @throws IOException at the end of the input
     */
    public char readChar() throws IOException {
        if (pos + 1 < count) {
            return buffer[++pos];
        }
        int c = reader.read();
        if (c < 0) {
            throw new IOException("end of input");
        }
        if (count == buffer.length) {
            int size = 2 * count;
            char[] b = new char[size];
            int[] l = new int[size];
            int[] k = new int[size];
            System.arraycopy(buffer, 0, b, 0, count);
            System.arraycopy(lines, 0, l, 0, count);
            System.arraycopy(columns, 0, k, 0, count);
            buffer = b;
            lines = l;
            columns = k;
        }
        // "\r\n" counts as one line break.
        if (prevCR && c != '\n') {
            ++line;
            column = 1;
        }
        buffer[count] = (char) c;
        lines[count] = line;
        columns[count] = column;
        ++count;
        prevCR = c == '\r';
        if (c == '\n') {
            ++line;
            column = 1;
        } else if (!prevCR) {
            ++column;
        }
        return buffer[++pos];
    }

    /**
     * Steps back over the last amount characters, which are read again next.
     */
    public void backup(int amount) {
        pos -= amount;
    }

    /**
     * The text from the start of the token to the last character read.
     */
    public String getImage() {
        return new String(buffer, tokenBegin, Math.max(0, pos - tokenBegin + 1));
    }

    public int getBeginLine() {
        return tokenBegin < count ? lines[tokenBegin] : line;
    }

    public int getBeginColumn() {
        return tokenBegin < count ? columns[tokenBegin] : column;
    }

    public int getEndLine() {
        return pos >= 0 ? lines[pos] : line;
    }

    public int getEndColumn() {
        return pos >= 0 ? columns[pos] : column;
    }
}
