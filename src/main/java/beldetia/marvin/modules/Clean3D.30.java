package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Clean3D
        extends MarvinModule
        implements CallbackIface
{
    static public class JacobiTransformation
    {
        public double[][] m; // current approximation of the matrix.
        public double[] e; // eigenvalues.
        public double[][] v; // eigenvectors.
        public int n; // size of the matrix.
        public int rotations; // number of Jacobi rotations.

        static final double EPS = 1.0e-5;

        /**
         * Cyclic Jacobi eigen-decomposition. The input is treated as symmetric: only its upper
         * triangle is read, and its data is copied, so the given Matrix is left unchanged. For
         * example, [[2,1],[1,2]] takes one rotation: sm=1, theta=0, t=1, c=sine≈0.7071. That gives
         * e={1,3}, and v has columns (0.707,-0.707) and (0.707,0.707).
         */
        public JacobiTransformation(Matrix m)
        {
            // A non-square input leaves n at 0 and m, e and v null.
            if (m.cols != m.rows)
            {
                System.err.println("ERROR - Jacobi! Non square matrix m given.");
                return;
            }
            this.n = m.cols;
            double b[], z[];

            this.m = new double[n][n];
            for (int j = 0; j < n; j++)
            {
                for (int k = 0; k < n; k++)
                {
                    this.m[j][k] = m.data[j][k];
                }
            }
            b = new double[n];

            z = new double[n];
            v = new double[n][n];
            for (int j = 0; j < n; j++)
            {
                for (int k = 0; k < n; k++)
                {
                    v[j][k] = 0.0f;
                }
                v[j][j] = 1.0f;
            }
            e = new double[n];

            double sm, tresh, g, h, t, theta, tau, sine, c;

            for (int j = 0; j < n; j++)
            {
                b[j] = e[j] = this.m[j][j];
                z[j] = 0.0f;
            }
            for (int iter = 1; iter <= 50; iter++)
            {
                sm = 0.0f;
                for (int j = 0; j < n - 1; j++)
                {
                    for (int k = j + 1; k < n; k++)
                    {
                        sm += Math.abs(this.m[j][k]);
                    }
                }
                // The convergence test is absolute and does not scale with the matrix. On return e
                // holds the eigenvalues in no particular order, and column j of v is the
                // eigenvector for e[j].
                if (Math.abs(sm) < EPS)
                {
                    return;
                }
                // In the first three sweeps, only elements above one fifth of the mean
                // off-diagonal magnitude are rotated. For example, n=3 and sm=0.9 give tresh =
                // 0.2*0.9/9 = 0.02. From the fourth sweep every nonzero element qualifies.
                if (iter < 4)
                {
                    tresh = 0.2 * sm / (n * n);
                } else
                {
                    tresh = 0.0f;
                }

                for (int j = 0; j < n - 1; j++)
                {
                    for (int k = j + 1; k < n; k++)
                    {
                        g = 100.0f * Math.abs(this.m[j][k]);

                        // From the fifth sweep on, an element whose 100-fold magnitude no longer
                        // changes either diagonal value in double precision is zeroed without a
                        // rotation.
                        if ((iter > 4) &&
                                (Math.abs(e[j]) + g == Math.abs(e[j])) && (Math.abs(e[k]) + g == Math.abs(e[k])))
                        {
                            this.m[j][k] = 0.0f;
                        } else if (Math.abs(this.m[j][k]) > tresh)
                        {
                            h = e[k] - e[j];
                            // When g vanishes against h, theta*theta could overflow, so t is taken
                            // as m[j][k]/h, which is 1/(2*theta).
                            if ((Math.abs(h) + g) == Math.abs(h))
                            {
                                t = this.m[j][k] / h;
                            } else
                            {
                                // theta = (e[k]-e[j]) / (2*m[j][k]). t is the smaller root of t*t
                                // + 2*theta*t - 1 = 0, the tangent of the angle that zeros
                                // m[j][k].
                                theta = 0.5f * h / this.m[j][k];
                                t = 1.0f / (Math.abs(theta) + Math.sqrt(1.0f + theta * theta));
                                if (theta < 0.0f)
                                {
                                    t = -t;
                                }
                            }
                            c = 1.0f / Math.sqrt(1 + t * t);
                            sine = t * c;
                            tau = sine / (1.0f + c);
                            h = t * this.m[j][k];
                            // z collects this sweep's diagonal changes, and b holds the diagonal
                            // at the start of the sweep.
                            z[j] -= h;
                            z[k] += h;
                            e[j] -= h;
                            e[k] += h;
                            this.m[j][k] = 0.0f;
                            // Only entries whose first index is below the second are read or
                            // updated, so each range of l keeps that order. For l<j the pair is
                            // (l,j),(l,k); between j and k it is (j,l),(l,k); above k it is
                            // (j,l),(k,l). The lower triangle of this.m keeps the input values,
                            // and the current diagonal lives in e, not in this.m.
                            for (int l = 0; l < j; l++)
                            {
                                rotate(this.m, l, j, l, k, tau, sine);
                            }
                            for (int l = j + 1; l < k; l++)
                            {
                                rotate(this.m, j, l, l, k, tau, sine);
                            }
                            for (int l = k + 1; l < n; l++)
                            {
                                rotate(this.m, j, l, k, l, tau, sine);
                            }
                            for (int l = 0; l < n; l++)
                            {
                                rotate(v, l, j, l, k, tau, sine);
                            }
                            rotations++;
                        }
                    }

                }
                for (int j = 0; j < n; j++)
                {
                    // e is rebuilt from b plus z once per sweep, so rounding from the per-rotation
                    // updates of e does not build up across sweeps.
                    e[j] = (b[j] += z[j]);
                    z[j] = 0.0f;
                }
            }
            // After 50 sweeps only this message is printed; e and v keep their last approximation.
            System.err.println("ERROR - Jacobi! Too many iterations");
        }

        /**
         * Rotates the pair g=a[i][j], h=a[k][l] to c*g - sine*h and sine*g + c*h. It uses tau =
         * sine/(1+c), because g - sine*(h + g*tau) equals c*g - sine*h with less rounding for
         * small angles.
         */
        void rotate(double[][] a, int i, int j, int k, int l, double tau, double sine)
        {
            double g = a[i][j];
            double h = a[k][l];
            a[i][j] = g - sine * (h + g * tau);
            a[k][l] = h + sine * (g - h * tau);
        }
    }

    static public class Matrix
    {
        /**
         * rows is the number of given rows and cols the length of the longest one. Shorter rows
         * are padded with zeros, so {{1},{2,3}} gives [[1,0],[2,3]]. Every row must be non-null,
         * and an empty array gives a 0x0 matrix.
         */
        public Matrix(double[][] aData)
        {
            this.rows = aData.length;
            this.cols = 0;
            for (int i = 0; i < rows; i++)
            {
                if (aData[i].length > this.cols)
                {
                    this.cols = aData[i].length;
                }
            }
            this.data = new double[this.rows][this.cols];
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < aData[i].length; j++)
                {
                    this.data[i][j] = aData[i][j];
                }
            }
        }

        public double[][] data;
        public int cols, rows;
    }

    /**
     * Accumulates time over any number of start/stop pairs. Calling start() while running keeps
     * the first start time, and stop() while stopped returns the total unchanged.
     */
    static public class Stopper
    {
        long start = 0;
        long elapsed = 0;
        boolean stopped = true;

        public void start()
        {
            if (stopped)
            {
                start = System.currentTimeMillis();
            }
            stopped = false;
        }

        public Stopper()
        {
            start();
        }

        /**
         * With false the stopper begins stopped with 0 ms elapsed.
         */
        public Stopper(boolean startIt)
        {
            if (startIt)
            {
                start();
            }
        }

        public long getElapsed() // returns elapsed time in ms
        {
            if (stopped)
            {
                return elapsed;
            } else
            {
                return elapsed + (System.currentTimeMillis() - start);
            }
        }

        public long stop()
        {
            if (!stopped)
            {
                stopped = true;
                elapsed += System.currentTimeMillis() - start;
            }
            return elapsed;
        }
    }


    /**
     * Text always goes to the deepest open child in the chain. Each child writes its own page and
     * frameset under DEBUG, and closed children become links in their parent's page.
     */
    static public class debugPrintout
    {
        int level; // hierarchical level of this debug printout object. pure information
        int debugLevel; // which level of messages to be printed out. This is also valid for parents and children
        public String fileName; // basic part of file name (without extensions)
        debugPrintHTML html; // object to write HTML formatted debug info (if any).
        boolean printToStderr = false; // if yes then debug messages are printed to standard error.
        String indent = ""; // indent chain

        String stackTraceText = "N/A"; // stacktrace at open if any
        int frameCounter; // number of frames already opened
        debugPrintout child = null; // current child frame if any.
        boolean hasFrames = false; // if true then includes child frames and is formated in cols manner

        int depth = 0; // token of current depth. When it reaches debugLevel the debug printing stops.

        private int verbosity = 0;
        private int errorCount = 0;
        private String firstError;
        private String title;
        private String frameFile;
        private String frameName;

        boolean enabled = false; // true if current depth is below debugLevel


        /**
         * The message is printed before output is turned off. debugLevel is lowered to the current
         * depth, so this depth and deeper print nothing until restartDebug gets the returned
         * level.
         */
        public int stopDebug()
        // stop debug information temporarily. The stopped debug level is returned to be able to restart.
        {
            println("Debug Stopped at level " + depth);
            enabled = false;
            int lastDebugLevel = debugLevel;
            debugLevel = depth;
            return lastDebugLevel;
        }

        /**
         * The message is printed after the level is restored, so it appears when that level
         * exceeds the depth.
         */
        public void restartDebug(int lastDebugLevel)
        {
            debugLevel = lastDebugLevel;
            enabled = debugLevel > depth;
            println("Debug restarted.");
        }

        public debugPrintout()
        {
            fileName = "debug";
        }

        public debugPrintout(String file)
                // default name is "debug.html"; this one uses the given file name instead.
        {
            fileName = file;
        }

        public int getDepth()
        {
            return depth;
        }

        public void setDepth(int newDepth)
        {
            depth = newDepth;
            enabled = debugLevel > depth;
        }

        public String stackTrace()
        {
            return "STACK TRACE UNAVAILABLE.";
        }

        /**
         * DEBUG is created relative to the working directory. The mkdir result is ignored, so an
         * existing directory is accepted.
         */
        public void openHtml()
                // opens and destroys any earlier file with the same name, and then sets depth to zero.
        {
            if (html != null)
            {
                html.close();
            }
            new File("DEBUG").mkdir();
            html = new debugPrintHTML("DEBUG" + File.separator + fileName + ".html");
            depth = 0;

            enabled = debugLevel > depth;
            html.printLineBr("LEVEL: " + level);
            stackTraceText = stackTrace();
        }

        /**
         * html must already be open whenever a child exists. The child's frameset is written
         * before the link to it. The link targets frameName, frame<level+1>, which is the
         * right-hand frame of this object's frameset.
         */
        private void closeFrame( String label )
        {
            enabled = debugLevel > depth;

            if( label != null ) 
                title = label;
            if (child != null)
            {
                child.writeFrameFile();
                child = null;
                
                // errorCount counts the errors routed to this child since it was opened.
                if( errorCount > 0 ) // using red background.
                { 
                    html.printText("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                    html.printLinkTarget(frameFile, frameName, title);
                    html.printText("</TD></TR><TR><TD bgcolor=\"#ff6666\">"); 
                    html.printText("<B>" + errorCount + " ERROR(s).<B> first:<BR>" );
                    html.printText(firstError);
                    html.printLineBr("</TD></TR></TABLE>");
                }
                else
                {
                    html.printLinkTarget(frameFile, frameName, title);
                }
            }
        }
        
        public boolean isEnabled()
        {
            return enabled;
        }

        /**
         * depth grows even when no frame is opened. A new frame is named fileName_frameCounter, so
         * "debug" with counter 2 gives DEBUG/debug_2.html and debug_2_frame.html. The error count
         * for the new frame starts from zero.
         */
        public void beginSection(String label)
                // enumerating all the calls to open automatically generates IDs for the sections.
        {
            depth++;
            enabled = debugLevel > depth;

            if (debugLevel > depth)
            {
                if (child != null)
                {
                    child.beginSection(label);
                } else
                {
                    String file = fileName + "_" + frameCounter;

                    this.title = label;
                    frameFile = file + "_frame.html";
                    frameName = "frame" + (level + 1);
                    errorCount = 0;

                    if (printToStderr)
                    {
                        System.err.println(indent + label);
                    }
                    child = new debugPrintout(file);
                    child.setPrintToStderr(printToStderr);
                    child.setIndent(indent + "  ");
                    child.setLevel(level + 1);
                    child.openHtml();
                    child.println("<CENTER><B>" + label + "</CENTER></B>");
                    child.setDebugLevel(debugLevel);
                    child.setDepth(0);
                    frameCounter++;
                    hasFrames = true; // it has children with frames now.
                }
            }
            // A section at exactly debugLevel gets no frame, only an underlined label in this
            // object's own page.
            if (debugLevel == depth && html != null)
            {
                html.printLineBr("<U>" + label + "</U>");
            }
        }

        public boolean endSection()
        {
            return endSectionLabel( null );
        }
        
        /**
         * Returns true only from the innermost child that has just written its frame file. That
         * child returns before lowering its own depth, and the caller then links and drops it
         * through closeFrame. The top level (level 0) is never closed; depth never drops below 0.
         */
        public boolean endSectionLabel(String endLabel)
                // returns: true for the first level closed.
        {
            enabled = debugLevel > depth;

            if (debugLevel > depth)
            {
                if (child != null)
                {
                    if (child.endSectionLabel(endLabel) )
                    {
                        closeFrame(endLabel);
                    }
                } else
                {
                    if (level != 0)
                    {
                        if (endLabel != null)
                        {
                            println("<B>Overriden label: " + endLabel + "</B>");
                        }
                        println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
                        println(stackTraceText);

                        println("LEVEL CLOSE INVOCATION:");
                        println(stackTrace());

                        writeFrameFile();
                        return true;
                    } else
                    {
                        println("ERROR! Tried to close top level!");
                        println(stackTrace());
                    }
                }
            }
            if (depth > 0)
            {
                depth--;
            }
            return false;
        }

        /**
         * Any open child is closed first, so its link reaches this page before the page is closed.
         */
        public void writeFrameFile()
                // creates the frame file with right contents.
        {
            enabled = debugLevel > depth;

            if (child != null)
            {
                closeFrame( null );
            }

            if (html != null)
            {
                html.close();
                PrintWriter f;
                try
                {
                    FileWriter fw = new FileWriter("DEBUG" + File.separator + fileName + "_frame.html");
                    f = new PrintWriter(fw, true);
                } catch (Exception e)
                {
                    f = new PrintWriter(System.err);
                    f.println("ERROR! exception: " + e.getMessage());
                }

                if (hasFrames)
                {
                    f.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                    // Left column shows this page; the right frame is named frame<level+1> and
                    // receives the child pages opened from the links.
                    f.println("<FRAMESET cols= \"200px, *\" >");
                    f.println("<FRAME src=\"" + fileName + ".html\" name=\"frameTop" + level + "\" >");
                    f.println("<FRAME src=\"\" name=\"frame" + (level + 1) + "\" >");
                    f.println("</FRAMESET>");
                    f.println("<NOFRAMES>");
                    f.println("<P>This frameset document contains:");
                    f.println("</NOFRAMES>");
                    f.println("</FRAMESET>");
                    f.println("</HTML>");
                } else
                {
                    f.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                    f.println("<FRAMESET cols= \"*\" >");
                    f.println("<FRAME src=\"" + fileName + ".html\" name=\"frameTop" + level + "\" >");
                    f.println("</FRAMESET>");
                    f.println("<NOFRAMES>");
                    f.println("<P>This frameset document contains:");
                    f.println("</NOFRAMES>");
                    f.println("</FRAMESET>");
                    f.println("</HTML>");
                }
                f.flush();
            }
        }

        /**
         * Closes the child frame at the object whose level equals newDepth; deeper objects are
         * reached through the chain.
         */
        public void unwindTo(int newDepth)
                // unwinds the stack at least to the newDepth level
        {
            depth = newDepth;
            enabled = debugLevel > depth;

            if (newDepth < debugLevel)
            {
                if (level == newDepth)
                {
                    if (child != null)
                    {
                        closeFrame( null );
                    }
                } else if (child != null)
                {
                    child.unwindTo(newDepth);
                }
            }
        }

        public void setLevel(int lev)
        {
            level = lev;
        }

        public void setIndent(String str)
        {
            indent = str;
        }

        public void setDebugLevel(int level)
        {
            debugLevel = level;
            enabled = debugLevel > depth;
        }

        public int getDebugLevel()
        {
            return debugLevel;
        }

        public void setPrintToStderr(boolean b)
        {
            printToStderr = b;
        }

        /**
         * Errors print whatever debugLevel and enabled are. Every level with an open child counts
         * them, and closeFrame uses the count and first message for the red link.
         */
        public void error(String text)
        {
            if (child == null)
            {
                if (html != null)
                {
                    html.printText("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                    html.printText("<B>ERROR: " + text + "</B>");
                    html.printLineBr("</TD></TR></TABLE>");
                }
                if (printToStderr)
                {
                    System.err.println(indent + "ERROR: " + text);
                }
            } else
            {
                errorCount++;
                if( errorCount == 1 )
                {
                    firstError = text;
                }
                child.error(text);
            }
        }

        public void printRule()
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printRule();
                    }
                    if (printToStderr)
                    {
                        System.err.println(indent + "-----------------------------------------------------------------------------------------");
                    }
                }
                else
                {
                    child.printRule();
                }
            }
        }
        
        /**
         * Writes only at the leaf. HTML output also needs enabled, while standard error needs only
         * debugLevel > depth.
         */
        public void println(String text)
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printLineBr(text);
                    }
                    if (printToStderr)
                    {
                        System.err.println(indent + text);
                    }
                }
                else
                {
                    child.println(text);
                }
            }
        }

        /**
         * Affects standard error only; HTML output gets no indent.
         */
        public void printIndent()
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (printToStderr)
                    {
                        System.err.print(indent);
                    }
                }
                else
                {
                    child.printIndent();
                }
            }
        }

        public void printIndented(String text)
        {
            printIndent();
            print(text);
        }
        
        public void print(String text)
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printText(text);
                    }
                    if (printToStderr)
                    {
                        System.err.print(text);
                    }
                }
                else
                {
                    child.print(text);
                }
            }
        }
        
        public void printCentered(String text)
        {
            print("<CENTER><B>" + text + "</B></CENTER>\n");
        }

        public void printBold(String text)
        {
            print("<B>" + text + "</B><BR>\n");
        }

        public void openTable()
        {
            print("<TABLE border=1>");
        }

        public void closeTable()
        {
            print("</TABLE>");
        }

        public void openRow()
        {
            print("<TR>");
        }

        /**
         * A span of 0 leaves out the attribute.
         */
        public void printCellStyled(int rowSpan, int colSpan, boolean bold, boolean centered, String text)
        {
            print("<TD");
            if (rowSpan != 0)
            {
                print(" rowspan=" + rowSpan);
            }
            if (colSpan != 0)
            {
                print(" colspan=" + colSpan);
            }
            print(">");

            if (bold)
            {
                print("<b>");
            }
            if (centered)
            {
                print("<center>");
            }
            print(text);

            if (centered)
            {
                print("</center>");
            }
            if (bold)
            {
                print("</b>");
            }
            print("</TD>");
        }

        public void printColSpanCell(int colSpan, String text)
        {
            printCellStyled(0, colSpan, false, false, text);
        }

        public void printCell(String text)
        {
            printCellStyled(0, 0, false, false, text);
        }

        public void printBoldCell(String text)
        {
            printCellStyled(0, 0, true, false, text);
        }

        public void printCenteredCell(String text)
        {
            printCellStyled(0, 0, false, true, text);
        }

        public void printCenteredColSpanCell(int colSpan, String text)
        {
            printCellStyled(0, colSpan, false, true, text);
        }

        public void printBoldCenteredCell(String text)
        {
            printCellStyled(0, 0, true, true, text);
        }

        public void printBoldColSpanCell(int colSpan, String text)
        {
            printCellStyled(0, colSpan, true, true, text);
        }

        public void printStyledCell(int rowSpan, int colSpan, String text)
        {
            printCellStyled(rowSpan, colSpan, true, true, text);
        }

        public void newLine()
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printLineBr("");
                    }
                    if (printToStderr)
                    {
                        System.err.println();
                    }
                }
                else
                {
                    child.newLine();
                }
            }
        }

        public static String formatDouble(double d)
                // format double into fixed width.
        {
            return formatDoubleWidth(7, 3, d);
        }

        /**
         * Builds a pattern of len-1 characters, at least 3, with a leading space reserving the
         * sign column. For len 7 and decimalPoint 3 the pattern is "00.000", and 3.14159 gives "
         * 3.142".
         */
        public static String formatDoubleWidth(int len, int decimalPoint, double d)
                // format double into len characters wide with decimalPoint chars after the decimal point
        {
            // These special values have their own widths (5 and 4) rather than len.
            if (Double.isNaN(d))
            {
                return " NaN ";
            }
            if (d == Double.POSITIVE_INFINITY)
            {
                return "+INF";
            }
            if (d == Double.NEGATIVE_INFINITY)
            {
                return "-INF";
            }

            int s = len - 1;
            if (len < 4)
            {
                s = 3;
            }
            char[] format = new char[s];
            for (int i = 0; i < format.length; i++)
            {
                format[i] = '0';
            }

            if (decimalPoint < 0)
            {
                decimalPoint = 0;
            }
            if (decimalPoint > len - 3)
            {
                decimalPoint = len - 3;
            }
            if (decimalPoint != 0)
            {
                format[format.length - decimalPoint - 1] = '.';
            }

            // The pattern never truncates integer digits, so 12345.0 at width 7 gives "
            // 12345.000".
            NumberFormat nf = new DecimalFormat(String.valueOf(format));
            String dataStr = (d < 0.0f ? "" : " ") + nf.format(d);

            char[] ca; // leading zeros and possible - in wrong position is replaced by spaces
            ca = dataStr.toCharArray();
            if (ca != null)
            {
                int i;
                // Leading zeros become spaces, but the zero right before the point stays. -0.5
                // becomes "- 0.500" here and " -0.500" after the minus is moved.
                for (i = 1; i < ca.length - 2 && (ca[i] == '0' && ca[i + 1] != '.'); i++)
                {
                    ca[i] = ' ';
                }
                // moves the minus sign right past any spaces
                for (int j = 0; j < ca.length - 1 && ca[j] == '-' && ca[j + 1] == ' ';)
                {
                    ca[j] = ' ';
                    j++;
                    ca[j] = '-';
                }
                return String.valueOf(ca);
            } else
            {
                return dataStr;
            }
        }


        public void printMatrix(double data[][])
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    int n = data.length;
                    int n2 = 0;
                    for (int i = 0; i < n; i++)
                    {
                        if (n2 < data[i].length) n2 = data[i].length;
                    }
                    if (html != null)
                    {
                        html.printLineBr("<TABLE cols=" + n2 + ">");
                        for (int i = 0; i < n; i++)
                        {
                            html.printText("  <TR>");
                            for (int j = 0; j < data[i].length; j++)
                            {
                                html.printText("<TD align=\"right\">" + formatDouble(data[i][j]) + "</TD>");
                            }
                            html.printText("</TR>\n");
                        }
                        html.printLineBr("</TABLE>");
                    }

                    if (printToStderr)
                    {
                        for (int i = 0; i < n; i++)
                        {
                            System.err.print(indent);
                            for (int j = 0; j < data[i].length; j++)
                            {
                                System.err.print(formatDouble(data[i][j]) + " ");
                            }
                            System.err.println();
                        }
                    }
                }
                else
                {
                    child.printMatrix(data);
                }
            }
        }


        public void printIntMatrix(int data[][])
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    int n = data.length;
                    int n2 = 0;
                    for (int i = 0; i < n; i++)
                    {
                        if (n2 < data[i].length) n2 = data[i].length;
                    }
                    if (html != null)
                    {
                        html.printLineBr("<TABLE cols=" + n2 + ">");
                        for (int i = 0; i < n; i++)
                        {
                            html.printText("  <TR>");
                            for (int j = 0; j < data[i].length; j++)
                            {
                                html.printText("<TD align=\"right\">" + data[i][j] + "</TD>");
                            }
                            html.printText("</TR>\n");
                        }
                        html.printLineBr("</TABLE>");
                    }
                    if (printToStderr)
                    {
                        for (int i = 0; i < n; i++)
                        {
                            System.err.print(indent);
                            for (int j = 0; j < data[i].length; j++)
                            {
                                System.err.print(data[i][j] + " ");
                            }
                            System.err.println();
                        }
                    }
                }
                else
                {   
                    child.printIntMatrix(data);
                }
            }
        }

        public void printIntVector(int v[])
        {
            if( debugLevel > depth )
            {
                // A null vector prints "NULL" rather than a table.
                if (v == null)
                {
                    println("NULL");
                } else
                {
                    int[][] data = new int[1][0];
                    data[0] = v;
                    printIntMatrix(data);
                }
            }
        }

        public void printVector(double v[])
        {
            if( debugLevel > depth )
            {
                double[][] data = new double[1][0];
                data[0] = v;
                printMatrix(data);
            }
        }

        public void printMatrixWithHeader(double[][] data, double[] header)
        {
            if( debugLevel > depth )
            {
                // Row 1 is left as an empty array, which prints as a blank row between header and
                // data.
                double[][] data2 = new double[data.length + 2][0];
                data2[0] = header;
                for (int i = 0; i < data.length; i++)
                {
                    data2[i + 2] = data[i];
                }
                printMatrix(data2);
            }
        }

        public void printLabeledMatrix(double[][] data, double[] header, int[] rows, int[] rowFilter)
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    int n = data.length;
                    if (n > rows.length) n = rows.length;
                    if (n > rowFilter.length) n = rowFilter.length;

                    int n2 = 0;
                    if (header.length > n2) n2 = header.length;
                    for (int i = 0; i < n; i++)
                    {
                        if (n2 < data[i].length) n2 = data[i].length;
                    }
                    if (html != null)
                    {
                        html.printText("<TABLE cols=" + (n2 + 1) + ">");
                        html.printText("  <TR><TD></TD>");
                        for (int i = 0; i < header.length; i++)
                        {
                            html.printText("<TD align=\"right\">" + formatDouble(header[i]) + "</TD>");
                        }
                        html.printText("</TR>\n");
                        html.printText("  <TR><TD colspan=" + (n2 + 1) + ">&nbsp;</TD></TR>\n");
                        for (int i = 0; i < n; i++)
                        {
                            // rows[i] indexes both data and rowFilter, and a rowFilter value of -1
                            // hides that row.
                            if (rowFilter[rows[i]] == -1) continue;
                            html.printText("  <TR>");
                            html.printText("<TD align=\"right\">" + rows[i] + ":</TD>");
                            for (int j = 0; j < data[rows[i]].length; j++)
                            {
                                html.printText("<TD align=\"right\">" + formatDouble(data[rows[i]][j]) + "</TD>");
                            }
                            html.printText("</TR>\n");
                        }
                        html.printLineBr("</TABLE>");
                    }

                    if (printToStderr)
                    {
                        for (int i = 0; i < header.length; i++)
                        {
                            System.err.print(formatDouble(header[i]) + " ");
                        }
                        System.err.println();
                        System.err.println();
                        for (int i = 0; i < n; i++)
                        {
                            if (rowFilter[rows[i]] == -1) continue;

                            System.err.print(indent + rows[i] + ": ");
                            for (int j = 0; j < data[rows[i]].length; j++)
                            {
                                System.err.print(formatDouble(data[rows[i]][j]) + " ");
                            }
                            System.err.println();
                        }
                    }
                }
                else
                {
                    child.printLabeledMatrix(data, header, rows, rowFilter);
                }
            }
        }

        public void setVerbosity(int v)
        {
            verbosity = v;
        }

        public int getVerbosity()
        {
            return verbosity;
        }

        /**
         * With the default verbosity 0, only levels 0 and below count as verbose.
         */
        public boolean isVerbose(int v)
        {
            return (v <= verbosity);
        }
    }
    
}
