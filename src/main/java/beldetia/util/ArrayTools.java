package beldetia.util;

/**
 * Some functions for helping out array management.
 *
 */

public final class ArrayTools
{
	/** Makes sure that a < index > value is available
	 * @param arr original array 
	 * @param length minimal length that should be preserved
	 * @return the original or a new array (old values are not preserved)
	 */
	public static int[] ensureIntLength( int[] arr, int length)
	{
		// Returns arr itself when it is already long enough, so callers must keep the returned
		// reference. A new array starts all zeros and loses the old values, e.g. length 5 over a
		// 3-long array gives five zeros.
		int[] result = arr;
		if( result == null || result.length < length)
			result = new int[length];
		return result;
	}

	/** it extends array only if needed to include a given index */
	public static int[] growIntArray( int[] arr, int length)
	{
		int[] result = arr;
		if( arr == null || arr.length < length)
		{
			// Adds 10 spare slots so that growing one index at a time reallocates less often, e.g.
			// a 4-long array with length 6 becomes 16 slots with the first 4 copied.
			result = new int[length + 10];
			if( null != arr)
				System.arraycopy( arr, 0, result, 0, arr.length);
		}
		return result;                                 
	}
	
	
	public static boolean[] ensureBooleanLength( boolean[] arr, int length)
	{
		boolean[] result = arr;
		if( result == null || result.length < length)
			result = new boolean[length];
		return result;
	}

	/**
	 * An array that is already long enough is refilled over its whole length, not only up to
	 * length. A new array skips the fill for 0 because Java zero-initializes it.
	 */
	public static int[] ensureIntLengthFilled( int[] arr, int length, int val)
	{
		int[] result = arr;
		if( result == null || result.length < length)
		{
			result = new int[length];
			if( val == 0)
				return result; // not need to fill with zeros
		}
		
		fillInt( result, val);
		
		return result;
	}

	/** fills with given value but only if a new array had to be constructed
	 * instead of the old in order to ensure it has the wanted length */
	public static int[] ensureIntLengthFilledOnGrow( int[] arr, int length, int val)
	{
		// Unlike ensureIntLengthFilled, an existing array that is long enough is returned with its
		// contents untouched.
		int[] result = arr;
		if( result == null || result.length < length)
		{
			result = new int[length];
			if( val == 0)
				return result; // not need to fill with zeros
		}else
			return result;
		
		fillInt( result, val);
		
		return result;
	}
	
	public static void fillInt( int[] arr, int val)
	{
		if( arr == null)
			return;
		for( int k=0; k<arr.length; k++)
			arr[k] = val;
	}
	
	/** linear search */
	public static boolean containsInt( int[] arr, int val)
	{
		return ( indexOfIntUpTo( arr, arr.length, val) != -1);
	}

	/**
	 * linear search
	 */
	public static int indexOfInt( int[] arr, int val)
	{
		return indexOfIntUpTo( arr, arr.length, val);
	}

	/**
	 * linear search
	 */
	public static int indexOfString( String[] arr, String val)
	{
		return indexOfStringUpTo( arr, arr.length, val);
	}
	
	/**
	 * linear search
	 */
	public static int indexOfIntUpTo( int[] arr, int len, int val)
	{
		// len is not checked against arr.length, so it must not exceed it.
		for( int k=0; k < len; ++k)
			if( arr[k] == val)
				return k;
		return -1;
	}
	
	public static int indexOfStringUpTo( String[] arr, int len, String val)
	{
		// Here len may exceed arr.length, and the loop stops at whichever is shorter.
		for( int k=0; k<arr.length && k<len; ++k)
			if( arr[k].equals(val))
				return k;
		return -1;
	}

	public static String[] growStringArray( String[] arr, int length)
	{
		String[] result = arr;
		if( arr == null || arr.length < length)
		{
			result = new String[length + 10];
			if( null != arr)
				System.arraycopy( arr, 0, result, 0, arr.length);
		}
		return result;                                 
	}
	
	/** it extends array only if needed to include a given index */
	public static int[][] growIntArrayArray( int[][] arr, int length)
	{
		int[][] result = arr;
		if( arr == null || arr.length < length)
		{
			result = new int[length + 10][];
			if( null != arr)
				System.arraycopy( arr, 0, result, 0, arr.length);
		}
		return result;                                 
	}

	/**
	 * returns a copy of arr extended by one (zero) element at the end
	 */
	public static int[] extendIntArray( int[] arr)
	{
		// A null arr counts as empty, so extendIntArray(null) gives a one-element array holding 0.
		int currentLen = (arr == null) ? 0 : arr.length;
		
		int[] result = new int[currentLen+1];
		if( null != arr)
			System.arraycopy( arr, 0, result, 0, currentLen);
		
		return result;
	}
	
	/**
	 * Gives back the index in arr that stores the value val in it.<br>
	 * This is a binary search between start and end (inclusive).
	 */
	public static int binarySearchInt( int[] arr, int val, int start, int end)
	{
		// The start..end range must be sorted ascending. Searching 5 in {1,3,7} over 0..2 ends
		// with low 2 and returns -3, from which the caller gets insertion point -(-3)-1 = 2.
		int low = start; 
		int high = end;

		while( low <= high)
		{
			int mid = (low + high) >> 1;
			int value = arr[mid];

			if( value < val)
				low = mid + 1;
			else if( value > val)
				high = mid - 1;
			else
				return mid; // val found
		}
		// not found: the call site can use the result to find where
		// the element could be placed to keep array order
		return -(low + 1);
	}

	public static boolean[] ensureBooleanLengthFilled( boolean[] arr, int length, boolean val)
	{
		boolean[] result = arr;
		if( result == null || result.length < length)
		{
			result = new boolean[length];
			if( val == false)
				return result; // not need to fill with zeros
		}
		
		fillBoolean( result, val);
		
		return result;
	}
	
	public static void fillBoolean( boolean[] arr, boolean val)
	{
		if( arr == null)
			return;
		for( int k=0; k<arr.length; k++)
			arr[k] = val;
	}	
}
