/*
 * Extends molecule import with whole-document reading and access to the underlying molecule input
 * stream.
 */
package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;

import java.io.IOException;

public interface MDocumentImportIface
extends MolImportIface {

  MDocument readDocument (MDocument document)
  throws IOException;

  MolInputStream getMolInputStream ();

}
