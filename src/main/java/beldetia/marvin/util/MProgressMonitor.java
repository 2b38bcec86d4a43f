/*
 * Observes progress with nested child monitors, a level, cancellation and dialog visibility.
 */
package beldetia.marvin.util;

public interface MProgressMonitor
extends ProgressObserver {

  MProgressMonitor getChild ();

  int getLevel ();

  boolean isCanceled ();

  boolean isDialogVisible ();

}
