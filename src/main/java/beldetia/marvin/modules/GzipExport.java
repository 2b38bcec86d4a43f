/*
 * Wraps another export module and gzip-compresses everything it produces. open takes the inner
 * format and compression level from the options, loads that module and feeds its opening output
 * into a GZIPOutputStream backed by an in-memory buffer. convert and close push the inner module's
 * output through the same stream and return whatever compressed bytes the buffer holds, emptying
 * it each time. All three share the buffer and stream, so open must run first.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipExport extends MolExportModule
{
    private MolExportModule delegate;
    private ByteArrayOutputStream buffer;
    private GZIPOutputStream gzipStream;
    
    /**
     * Options look like prefix:[digit]format[:rest], where character 58 is ':'. For example,
     * "a:7B:c" gives level 7 and format "B", and the inner module is opened with "B:c".
     */
    public Object open(final String options) throws IllegalArgumentException {
        String format = "Mol";
        final int colon = (options != null) ? options.indexOf(58) : (-1);
        String innerOptions = (colon >= 0) ? options.substring(colon + 1) : "";
        int level = 9;
        if (innerOptions.length() > 0) {
            final char first;
            if ((first = innerOptions.charAt(0)) >= '0' && first <= '9') {
                level = first - '0';
                innerOptions = innerOptions.substring(1);
            }
        }
        // Without a format name the inner module stays "Mol".
        if (innerOptions.length() > 0) {
            final int formatEnd = innerOptions.indexOf(58);
            format = ((formatEnd >= 0) ? innerOptions.substring(0, formatEnd) : innerOptions);
        }
        this.buffer = new ByteArrayOutputStream();
        try {
            // The constructor writes the gzip header into the buffer, so the first chunk returned
            // carries it. The leading digit sets the compression level.
            final int deflateLevel = level;
            this.gzipStream = new GZIPOutputStream(this.buffer) {
                {
                    def.setLevel(deflateLevel);
                }
            };
        }
        catch (IOException ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        // An unknown format leaves delegate null; convert then returns null and close only
        // finishes the gzip stream.
        if ((this.delegate = MolExportModule.loadMarvinModule(format)) != null) {
            final Object open;
            if ((open = this.delegate.open(innerOptions)) != null) {
                byte[] bytes;
                if (open instanceof String) {
                    // Strings are encoded with the platform default charset.
                    bytes = ((String)open).getBytes();
                }
                else {
                    bytes = (byte[])open;
                }
                try {
                    this.gzipStream.write(bytes);
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                    System.exit(1);
                }
            }
        }
        return null;
    }
    
    public Object convert(final Molecule molecule) throws MolExportException {
        if (this.delegate == null) {
            return null;
        }
        final Object convert = this.delegate.convert(molecule);
        byte[] bytes;
        if (convert instanceof String) {
            bytes = ((String)convert).getBytes();
        }
        else {
            bytes = (byte[])convert;
        }
        try {
            this.gzipStream.write(bytes);
        }
        catch (Exception ex) {
            return null;
        }
        // The deflater holds output back internally, so the chunk returned here can be empty or
        // lag behind the input; the rest comes out of close.
        final byte[] byteArray = this.buffer.toByteArray();
        this.buffer.reset();
        return byteArray;
    }
    
    public Object close() throws MolExportException {
        final Object close = (this.delegate != null) ? this.delegate.close() : null;
        try {
            if (close != null) {
                byte[] bytes;
                if (close instanceof String) {
                    bytes = ((String)close).getBytes();
                }
                else {
                    bytes = (byte[])close;
                }
                this.gzipStream.write(bytes);
            }
            // Closing flushes the remaining deflate data and writes the gzip trailer into the
            // buffer.
            this.gzipStream.close();
        }
        catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
        byte[] byteArray = null;
        // Returns null when nothing is left in the buffer.
        if (this.buffer.size() != 0) {
            byteArray = this.buffer.toByteArray();
            this.buffer.reset();
        }
        return byteArray;
    }
}
