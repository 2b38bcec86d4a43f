/*
 * Buffers an input stream while keeping filePointer, the count of bytes consumed through it, in
 * step with every read, skip, reset and line operation. readLine scans the inherited buffer
 * directly for CR or LF, copies line bytes into lineBytes and decodes them with the optional
 * encoding. It records where the line began, so putBackLine can rewind one line and rebuild the
 * buffer front when a refill has already dropped the line's start. Lines read between
 * startGrabLines and endGrabLines are also collected as text, and setFilePointer repositions
 * within the current buffer or empties it.
 */
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class
PositionedInputStream extends BufferedInputStream {
   /**
    * Holds the raw bytes of the current line; readLine doubles it whenever it fills, so 128 is
    * only a starting size.
    */
   protected byte[] lineBytes = new byte[128];
   protected int lineLength = 0;
   private int lineCount = 0;
   /**
    * Value of filePointer when the last readLine began; putBackLine subtracts it to learn how many
    * bytes, terminator included, that call consumed.
    */
   private long lineStartPos = 0;
   private String lastLine = null;
   /**
    * Non-null only between startGrabLines and endGrabLines; while set, each line read is appended
    * with '\n' and each line put back is removed again.
    */
   private StringBuffer grabBuffer = null;
   private String grabbedText = null;
   private String encoding = null;
   private int desiredBufferSize = 0;
  
   /**
    * Bytes consumed since construction or the last resetFilePointer; every read path here updates
    * it, so it tracks the logical stream position.
    */
   private long filePointer = 0;
    
   public PositionedInputStream(InputStream in) {
      super(in);
   }

   public PositionedInputStream(InputStream in, int size) {
      super(in, size);
   }
    
   public PositionedInputStream(InputStream in, String encoding) {
      super(in);
      this.encoding = encoding;
   }

   public PositionedInputStream(InputStream in, int size, String encoding) {
      super(in, size);
      this.encoding = encoding;
   }

   public void setDesiredBufferSize(int size) {
      desiredBufferSize = size;
   }

   public int read() throws IOException {
      int b = super.read();
      if (b != -1)
         filePointer++;
      return b;
   }

   /**
    * Reads one byte like read(), but when the buffer is exhausted it keeps the old contents in
    * front of the refilled ones, so pos can still move back over them; filePointer is not
    * advanced. Example: with count 8 and pos 8, a refill of 5 bytes gives a 13-byte buffer, the
    * returned byte at index 8, pos 9 and count 13.
    */
   protected final int readAhead() throws IOException {
      int b;
      if (pos == count) {             // Reading ahead crosses a block buffer
         byte[] content = new byte[count];
         // Saving the content of the buffer
         System.arraycopy(buf, 0, content, 0, count);
         // Refilling the buffer
         b = super.read();
         // Rearranging buffer content to ensure that the next
         // pos indicates the byte being read/unread 
         byte[] newContent = new byte[count + content.length];
         System.arraycopy(content, 0, newContent, 0, content.length);
         System.arraycopy(buf, 0, newContent, content.length, count);
         buf = newContent;
         // +1 unless the refill reached EOF
         pos = content.length + (count > 0 ? 1 : 0);
         // New effective count
         count = buf.length;
      } else {
         b = super.read();
      }
      return b;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      int nread = super.read(b, off, len);
      if (nread > 0)
         filePointer += nread;
      return nread;
   }
      
   public long skip(long n) throws IOException {
      long nskip = super.skip(n);
      if (nskip > 0)
         filePointer += nskip;
      return nskip;
   }
      
   public void reset() throws IOException {
      // Measures how far the inherited reset moved pos, normally back to the mark, and applies
      // that signed distance to filePointer; if the reset throws, the pointer is untouched.
      int posold = pos;
      super.reset();
      filePointer += pos - posold;      
   }
      
   public final void startGrabLines() {
      grabBuffer = new StringBuffer();
   }
      
   public final String endGrabLines() {
      if (grabBuffer != null) {
         grabbedText = grabBuffer.toString();
         grabBuffer = null;
         return grabbedText;
      }
      return null;
   }
      
   public final String getGrabbedLines() {
      return grabbedText;
   }
      
   /**
    * Returns the next line without its terminator, or null at end of stream; CR, LF, CR LF and LF
    * CR each end one line, while CR CR ends two.
    */
   public String readLine() throws IOException {
      lineStartPos = filePointer;
      int b;
      // This read only forces a buffer fill; pos-- below unreads the byte, and filePointer was not
      // advanced for it.
      if ((b = super.read()) == -1) {
         lastLine = null;
         return null;
      }
      pos--;
      lineLength = 0;
      int readAheadChar = 0;
      do {
         // pos is now the index of the byte that was read
         // that is, the 1st byte of a buffer
         int c = 0;
         while (pos < count) {
            int ch = buf[pos++];
            filePointer++;
            if (ch == '\r' || ch == '\n') {
               c = ch;
               break; 
            }
            if (lineLength >= lineBytes.length) {
               byte[] tmpBytes = new byte[lineBytes.length << 1]; 
               System.arraycopy(lineBytes,0,tmpBytes,0,lineLength);
               lineBytes = tmpBytes; 
            }
            lineBytes[lineLength++] = (byte)ch;
         }
         // Now pos indicates the next byte byte we will read
         if ((readAheadChar = super.read()) != -1)
            pos--;
         // A terminator ended the line; without one the loop keeps scanning the refilled buffer
         // until end of stream, so an unterminated last line is still returned.
         if (c != 0) {
            if ((readAheadChar == '\r' || readAheadChar == '\n') &&
               readAheadChar != c) {
               // Swallow up extra '\n' or '\r',  depending on DOS or U*nix
               pos++; 
               filePointer++;
            }
            break;
         }
      } while (readAheadChar != -1); // EOF
      // Now pos indicates the next byte byte we will read
      lineCount++;

      // A null encoding decodes with the platform default charset; an unknown name makes the
      // String constructor throw UnsupportedEncodingException, an IOException.
      String line = encoding == null
         ? new String(lineBytes, 0, lineLength) 
         : new String(lineBytes, 0, lineLength, encoding);
         
      if (grabBuffer != null) {
         grabBuffer.append(line);
         grabBuffer.append('\n');
      }

      lastLine = line;
      return line;
   }
    
   public final int getLineCount() {
      return lineCount;
   }

   /**
    * Rewinds so the line last returned by readLine is read again; throws when no line is
    * available, as after end of stream or setFilePointer.
    */
   public final void putBackLine() throws IOException {
      String ln = lastLine;
      if(ln != null) {
         // Terminator length consumed with the line: 0 at end of stream, 1 for a single CR or LF,
         // 2 for a pair; any other value means inconsistent state.
         int diff = (int)(filePointer - lineStartPos) - lineLength;
         if(diff == 1) {
            ln = ln + "\n";
         } else if(diff == 2) {
            ln = ln + "\r\n";
         } else if(diff != 0) {
            // shouldn't happen
            throw new IOException("internal error (MolInputStream.putBackLine)");
         }
         int lnlen = lineLength + diff;
         // The line began before the current buffer because a refill dropped it, so the buffer is
         // widened by the missing count and shifted right. Example: for abcdef plus LF with pos 3
         // after a refill, diffx is 4 and abcd is rewritten at indexes 0 to 3.
         if(lnlen > pos) {
            int diffx = lnlen - pos;
            int newcount = count + diffx;
            // Reuses the array when it has room; System.arraycopy handles overlapping ranges in
            // one array as if through a temporary copy.
            byte[] bufx = (newcount <= buf.length) ? buf :
                          new byte[newcount];
            // shift it
            System.arraycopy(buf, 0, bufx, diffx, count);
            buf = bufx;
            count = newcount;
            // inject lastline in the join
            pos = 0;
            for(int x = 0; x < diffx; x++) {
               // Bytes below lineLength come from lineBytes; the rest are terminator characters
               // from the end of ln, written as LF or CR LF.
               buf[x] = x < lineLength ? lineBytes[x] : (byte)ln.charAt(ln.length() - lnlen + x);
            }
         } else {
            // The whole line is still buffered, so stepping pos back restores it with its original
            // bytes.
            pos -= lnlen;
            // see if if it worth to rebuild the buffer
            int diffx = buf.length - desiredBufferSize;
            // Shrinks only when the buffer exceeds desiredBufferSize and at least that excess lies
            // before pos, so only already-read leading bytes are dropped.
            if(diffx > 0 && diffx <= pos) {
               byte[] bufx = new byte[desiredBufferSize];
               pos -= diffx;
               count -= diffx;
               System.arraycopy(buf, diffx, bufx, 0, count);
               buf = bufx;
            }
         } 
         lineLength = 0;
         filePointer -= lnlen;
         --lineCount;
         // remove last line from grab buffer
         if(grabBuffer != null) {
            // Drops the line and the '\n' appended for it, clamped at 0 in case grabbing began
            // after the line was read.
            int len = grabBuffer.length()-lastLine.length()-1;
            grabBuffer.setLength(len >= 0 ? len : 0);
         }
      } else {
         throw new IOException("no line to put back");
      }   
   }
   
   public final void resetFilePointer() {
      filePointer = 0;
   }
   
   public final long getFilePointer() {
      return filePointer;
   }

   /**
    * Moves pos by the difference when the target lies inside the buffered bytes; otherwise empties
    * the buffer, so the next read refills from the underlying stream's current position while
    * filePointer reports the requested value. Line state is cleared, so putBackLine throws until
    * another readLine.
    */
   public final void setFilePointer(long newFilePointer) {
      long diff = newFilePointer - filePointer;
      if (diff != 0) {
         long newpos = pos + diff;
         if (newpos < 0 || newpos >= count) {
            pos = count = 0;
         } else {
            pos = (int)newpos;
         }
         lineLength = 0;
         lastLine = null;
         lineStartPos = 0;
         filePointer = newFilePointer;
      }
   }

   public final String getEncoding() {
      return encoding;
   }

   public final void setEncoding(String enc) {
      encoding = enc;
   }
}
