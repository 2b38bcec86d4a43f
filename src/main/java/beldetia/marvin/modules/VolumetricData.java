package beldetia.marvin.modules;

/**
 * Volumetric data of a cube file: the two comment lines, the origin, the
 * grid point counts and axis vectors, and the values on the grid.
 */
public class VolumetricData
{
	/** the two comment lines */
	public String firstComment, secondComment;
	/** origin of the grid */
	public float[] origin = new float[3];
	/** grid point counts, stored in z, y, x order */
	public int[] pointCounts = new int[3];
	/** 1 if the count of an axis was negative in the file (units flag), 0 otherwise */
	public int[] unitFlags = new int[3];
	/** the axis vectors of the x, y and z steps */
	public float[][] axisVectors = new float[3][3];
	/** values indexed [z][y][x] */
	public float[][][] values;

	/**
	 * Sets empty comments and an empty grid.
	 */
	public void initDefaults()
	{
		firstComment = "";
		secondComment = "";
		for (int i = 0; i < 3; i++)
		{
			origin[i] = 0.f;
			pointCounts[i] = 0;
			unitFlags[i] = 0;
			for (int j = 0; j < 3; j++)
			{ axisVectors[i][j] = 0.f; }
		}
		values = new float[0][0][0];
	}
}
