package beldetia.struc.sgroup;

/**
 * Group that can be expanded and contracted. The option constants are bit flags that can be
 * combined with bitwise OR.
 */
public interface Expandable {

	/**
	 *  Default expansion option, no flags set.
	 * */
	int DEFAULT_OPTIONS = 0;
	/**
	 *  <b>Expansion option:</b> expands t-SRU and XtalS-group too
	 * */
	int MDL_EXPAND  = 0x00000001;
	/**
	 * <b>Expansion option:</b> expansion operation performed only if reversible
	 * */
	int REVERSIBLE_EXPAND = 0x00000002;
	/**
	 * <b>Expansion option:</b> expansion operation performed only if it is non-recursive
	 * */
	int NONRECURSIVE_EXPAND = 0x00000004;

	/**
	 * Contracts expanded group.
	 *
	 * @param option expansion option
	 *
	 * @return if contraction is successful
	 */
	public boolean contract(int option);


    /**
	 * Expands group. It may change coordinates of the objects in the current
     * structure.
     *
     * @param option expansion option
     *
     * @return if expansion is successful
     */
	public boolean expand(int option);

	/**
	 * Returns if the group is expanded.
	 *
	 * @return expanded
	 */
	public boolean isExpanded();

}
