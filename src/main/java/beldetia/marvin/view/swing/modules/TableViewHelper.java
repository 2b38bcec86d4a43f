/*
 * Empty class serving as the parameter type of an MTableModel constructor.
 */
package beldetia.marvin.view.swing.modules;

class TableViewHelper
{
}
