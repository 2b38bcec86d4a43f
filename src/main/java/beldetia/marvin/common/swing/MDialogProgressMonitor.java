/*
 * Shows a Swing progress dialog with one labelled bar per nesting level, and only opens it once
 * the estimated total run time is long enough. The outer monitor owns every per-level array. A
 * chain of Child objects covers levels 1 and up, and each Child forwards its init and value calls
 * into those same arrays through initLevel and setLevelValue. A level must be initialised before
 * its value is set, because the first initLevel call allocates the arrays. Cancelling through the
 * dialog is recorded in canceled and reported as false from setProgressValue.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.ProgressObserver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class MDialogProgressMonitor implements MProgressMonitor {

    private Component parentComponent = null;
    private JDialog dialog;
    private JOptionPane optionPane;
    private JProgressBar[] progressBars;
    private int values[];
    private JLabel labels[];
    private String titles[];
    private Object message;
    private Object[] cancelOptions = null;
    private long startTime;
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private boolean canceled = false;
    private int levelCount = 1;

    /**
     * Head of the Child chain for levels 1 and up; null when only one level exists.
     */
    private Child child = null;

    private int minimums[];
    private int maximums[];
    /**
     * Last value that actually triggered a display update, per level; starts at 0.
     */
    private int lastValues[];
    private int increments[];

    public MDialogProgressMonitor(Component parentComponent, Object message) {
        this(parentComponent, message, 1);
    }

    public MDialogProgressMonitor(Component parentComponent, Object message, int levels) {
        this.parentComponent = parentComponent;
        this.message = message;
        cancelOptions = new Object[1];
        cancelOptions[0] = "Cancel";
        this.levelCount = levels;

        // With levels = 3, Child(1) builds Child(2), and the chain stops there because
        // levelCount-1 > 2 is false.
        this.child = (levels>1) ? new Child(1) : null;
    }

    public ProgressObserver newInstance() {
        // Copies only the configuration, not the progress arrays, so the new monitor has to be
        // initialised again.
        MDialogProgressMonitor ins = new MDialogProgressMonitor(parentComponent,message,levelCount);
        ins.setMillisToDecideToPopup(millisToDecideToPopup);
        ins.setMillisToPopup(millisToPopup);
        return ins;
    }

    /** @return observer child - may be <b>null</b> */
    public MProgressMonitor getChild() {
        return child;
    }

    public int getLevel() {
        return 0;
    }

    /**
     * Clearing progressBars sends later value updates back to the popup decision; canceled is left
     * as it is.
     */
    public void close() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            optionPane = null;
            progressBars = null;
        }
    }

    public boolean isCanceled() {
        if (canceled)
        {
            return true;
        }
        if (optionPane == null) {
            return false;
        }
        // The pane value becomes the Cancel string when the button is pressed or the window is
        // closed.
        Object v = optionPane.getValue();
        return ((v != null) && (cancelOptions.length == 1) &&
                (v.equals(cancelOptions[0])));
    }


    /**
     * Sets how many milliseconds after initialization of the monitor it should be decided
     * if a dialog window would be shown; 0 or negative means it is decided immediately.
     *
     * @param millisToDecideToPopup the number of milliseconds to decide if a dialog should be
     * shown
     */
    public void setMillisToDecideToPopup(int millisToDecideToPopup) {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }

    public int getMillisToDecideToPopup() {
        return millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    public int getMillisToPopup() {
        return millisToPopup;
    }

    public void initProgressMonitor(String title, int min, int max) {
        initLevel(title, min, max, 0);
    }

    private void initLevel(String title, int min, int max, int level) {

        // The arrays are allocated once, on the first initLevel from any level, and are sized by
        // levelCount; re-initialising a level keeps its lastValues entry.
        if (values == null) {
            values = new int[levelCount];
            minimums = new int[levelCount];
            maximums = new int[levelCount];
            lastValues = new int[levelCount];
            increments = new int[levelCount];
            labels = new JLabel[levelCount];
            this.titles = new String[levelCount];
        }
        values[level] = 0;
        minimums[level] = min;
        maximums[level] = max;
        // For example, min 0 and max 1000 give a step of 10, while min 0 and max 50 give 0, which
        // is raised to 1.
        increments[level] = (max - min) / 100; // At most 100 updates.
        if (increments[level] < 1) {
            increments[level] = 1;
        }
        this.titles[level] = title;

        // Only the top level restarts the timing clock and clears an earlier cancellation.
        if (level == 0) {
            startTime = System.currentTimeMillis();
            canceled = false;
        }
    }

    public boolean setProgressValue(int v) {
        return setLevelValue(v, 0);
    }

    private boolean setLevelValue(int v, int level) {
        values[level] = v;
        // When the top level reaches its maximum, the dialog closes and the update is skipped;
        // sub-levels at their maximum still update.
        if (level==0 && v >= maximums[0]) {
            close();
        } else if (v >= lastValues[level] + increments[level] || v < lastValues[level]) {
            lastValues[level] = v;
            if (progressBars != null) {
                progressBars[level].setValue(v);
            } else {
                // After the decision delay, show the dialog if the estimated total time is long enough
                int msSoFar = (int) (System.currentTimeMillis() - startTime);
                if (msSoFar >= millisToDecideToPopup) {
                    // Projects the total time from the elapsed time: 600 ms at v=200 over a range
                    // of 0..1000 gives 600*1000/200 = 3000 ms, which is at least 2000, so the
                    // dialog opens. The long cast keeps the product from overflowing int.
                    int remainingCnt = maximums[level] - minimums[level];
                    if (v > minimums[level]) {
                        int estimatedEllapsed = (int) (((long) msSoFar) * remainingCnt /
                                (v - minimums[level]));
                        if (estimatedEllapsed >= millisToPopup) {
                            showDialog(v);
                        }
                    } else {
                        // If there is still no progress beyond the minimum after the decision
                        // delay, the dialog opens at once.
                        showDialog(v);
                    }
                }
            }

        }
        // Cancellation is checked on every call, even when the display was not updated.
        if (isCanceled()) {
            canceled = true;
            return false;
        }
        return true;
    }

    private void showDialog(int v) {

        Object[] options = new Object[1 + 2 * levelCount + 1];
        options[0] = message;

        progressBars = new JProgressBar[levelCount];
        for (int i=0; i<levelCount;i++)
        {
            progressBars[i] = new JProgressBar();
            progressBars[i].setMinimum(minimums[i]);
            progressBars[i].setMaximum(maximums[i]);
            progressBars[i].setValue(values[i]);

            labels[i] = new JLabel(titles[i]);
            // Deeper levels come first: with two levels, level 1 fills indices 1 and 2, and level
            // 0 fills 3 and 4, right under the message.
            options[1 + 2 * (levelCount - 1 - i)] = labels[i];
            options[1 + 2 * (levelCount - 1 - i) + 1] = progressBars[i];
        }

        optionPane = new ProgressOptionPane(options);
        dialog = optionPane.createDialog(parentComponent, "Progress...");
        dialog.show();
    }

    public void show() {
        // Opens the dialog straight away, with no timing check; level 0 must already be
        // initialised.
        showDialog(values[0]);
    }

    public boolean isDialogVisible() {
        return dialog != null && dialog.isVisible();
    }

    /**
     * Option pane whose message is the array of labels and bars, and whose only button is the
     * Cancel option.
     */
    private class ProgressOptionPane extends JOptionPane
    {
        ProgressOptionPane(Object options)
        {
            super(options, JOptionPane.INFORMATION_MESSAGE,
                    JOptionPane.DEFAULT_OPTION, null, cancelOptions,
                    null);
        }

        /**
         * Message strings are wrapped at 60 characters.
         */
        public int getMaxCharactersPerLineCount() {
            return 60;
        }

        public JDialog createDialog(Component parentComponent,
                                    String title)
        {
            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            // The dialog is non-modal, so showing it returns at once and the work that reports
            // progress keeps running.
            final JDialog dialog = new JDialog(frame, title, false/*make it nonmodal*/);
            Container contentPane = dialog.getContentPane();

            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {

                boolean selectionDone = false;

                public void windowClosing(WindowEvent we) {
                    // Closing the window counts as pressing Cancel, which isCanceled then detects.
                    setValue(cancelOptions[0]);
                }

                public void windowActivated(WindowEvent we) {
                    // The initial selection is made only on the first activation.
                    if (selectionDone) {
                        return;
                    }
                    selectionDone = true;
                    selectInitialValue();
                }
            });

            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    // Once any value is chosen, the dialog hides itself. The outer dialog field
                    // stays set until close, and optionPane stays readable by isCanceled.
                    if (dialog.isVisible() &&
                            event.getSource() == ProgressOptionPane.this &&
                            (event.getPropertyName().equals(VALUE_PROPERTY) ||
                            event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Handle for one nested level. It keeps no progress state of its own and shares the outer
     * monitor's arrays, dialog and cancellation.
     */
    public class Child implements MProgressMonitor
    {
        private int level;
        private MDialogProgressMonitor.Child child;

        private Child(int level)
        {
            this.level = level;
            if (levelCount-1 > level)
            {
                child = new Child(level+1);
            }
        }

        public MProgressMonitor getChild() {
            return child;
        }

        public int getLevel() {
            return level;
        }

        public ProgressObserver newInstance() {
            // The new Child is bound to the same outer monitor, so it writes to the same level
            // slot and rebuilds its own chain of deeper levels.
            return new Child(level);
        }

        public void initProgressMonitor(String title, int min, int max) {
            initLevel(title, min, max, level);
        }

        public boolean setProgressValue(int v) {
            return setLevelValue(v, level);
        }

        public boolean isCanceled() {
            // Cancelling applies to the whole monitor, so every level reports it.
            return MDialogProgressMonitor.this.isCanceled();
        }

        public boolean isDialogVisible()
        {
            return MDialogProgressMonitor.this.isDialogVisible();
        }
    }
}
