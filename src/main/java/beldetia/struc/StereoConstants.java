package beldetia.struc;

/**
 * Constants related to stereochemistry 
 */
public interface StereoConstants {

	/** Parity odd (value in hexadecimal form: 0x10) */
	public final static int PARITY_ODD = 0x10;

	/** Parity even (value in hexadecimal form: 0x20) */
	public final static int PARITY_EVEN = 0x20;

	/**
	 * Parity undefined or not specified (value in hexadecimal form: 0x40).
	 */
	public final static int PARITY_UNSPEC = 0x40;
	
	/** Either parity (value in hexadecimal form: 0x30) */
	public final static int PARITY_EITHER = 0x30;
	
	/** mask of atom parity bits (value in hexadecimal form: 0x70) */
	public final static int PARITY_MASK = 0x70;
	
	
	/**
	 * Consecutive values 0 to 2, compared as whole values, unlike the bit-valued constants around
	 * them.
	 */
	public final static int CHIRALITYSUPPORT_NONE		= 0;
	public final static int CHIRALITYSUPPORT_SELECTED	= 1;
	public final static int CHIRALITYSUPPORT_ALL        = 2;

	/**
	 * Tetrahedral chirality: R (value in hexadecimal form: 0x80)
	 */
	public final static int CHIRALITY_R = 0x80;
	
	/**
	 * Tetrahedral chirality: S (value in hexadecimal form: 0x100)
	 */
	public final static int CHIRALITY_S = 0x100;
	/**
	 * Its bits overlap neither PARITY_MASK (0x70) nor ATOMSTEREO_MASK (0x600), so parity,
	 * chirality and atom stereo bits can share one int. A masked value of 0 means neither R nor S
	 * is set.
	 */
	public final static int CHIRALITY_MASK = CHIRALITY_R | CHIRALITY_S; // = 0x180;

	/** mask of atom stereochemistry bits */
	public final static int ATOMSTEREO_MASK = 0x600;
	/** Atom stereochemistry: none */
	public final static int ATOMSTEREO_NONE = 0x000;
	/** Atom stereochemistry: specific */
	public final static int ATOMSTEREO_SPECIFIC = 0x200;
	/** Atom stereochemistry: either */
	public final static int ATOMSTEREO_EITHER = 0x400;
	
	
	/** Bond parity: double bond geometry trans (value in hexadecimal form: 0x20) */
	public final static int TRANS = 0x020;
	
	/** Bond parity: double bond geometry cis (value in hexadecimal form: 0x40) */
	public final static int CIS = 0x040;
	
	/** Bond parity: cis or trans geometry is not specified (value in hexadecimal form: 0x80) */
	public final static int CTUNSPEC = 0x080;
	
	/** mask of bond parity bits (value in hexadecimal form: 0xE0) */
	public final static int CTUMASK = (TRANS | CIS | CTUNSPEC);
	
	/** Bond parity: cis or trans geometry is unknown (value in hexadecimal form: 0x100) */
	public final static int CTUNKNOWN = 0x100;


	/** Geometry assignment: do not remove any assignment */
	public final static int DBS_ALL = 0;
	/** Geometry assignment: remove marked assignments */
	public final static int DBS_MARKED = 1;
	/** Geometry assignment: remove all assignments */
	public final static int DBS_NONE = 2;


	/**
	 * No stereo group.
	 */
	public final static int STGRP_NONE = 0;


	/**
	 * Absolute stereo group.
	 */
	public final static int STGRP_ABS = 1;

	/**
	 * OR stereo group.
	 */
	public final static int STGRP_OR = 2;


	/**
	 * AND stereo group.
	 */
	public final static int STGRP_AND = 3;
	
}
