package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;

import java.io.IOException;
import java.util.Base64;

/**
 * Reads base64 encoded gzip data, e.g. a gzipped molfile given as text.
 */
public class Base64Import extends GzipImport
{
    @Override
    public void initMolImport(final MolInputStream molInputStream, final String options) throws IOException {
        // The text is decoded as it is read, line breaks skipped, and the gzip data inside is
        // read as GzipImport reads a gzip file.
        super.initMolImport(new MolInputStream(Base64.getMimeDecoder().wrap(molInputStream), "gzip"), options);
    }
}
