package com.evdevel.util;

/**
 * Goes through the k-element combinations of the indexes 0..n-1, each as a rising int array, in
 * lexicographic order: for n 3 and k 2, {0,1}, {0,2}, {1,2}.
 */
public class CombinationIterator
{
	private final int n;
	private int[] current;

	public CombinationIterator(int n, int k)
	{
		this.n = n;
		if (k >= 0 && k <= n)
		{
			current = new int[k];
			for (int i = 0; i < k; i++)
				current[i] = i;
		}
	}

	public boolean hasNext()
	{
		return current != null;
	}

	/** The next combination (a new array). */
	public int[] next()
	{
		int[] result = current.clone();
		int k = current.length;
		int i = k - 1;
		while (i >= 0 && current[i] == n - k + i)
			i--;
		if (i < 0)
			current = null;
		else
		{
			current[i]++;
			for (int j = i + 1; j < k; j++)
				current[j] = current[j - 1] + 1;
		}
		return result;
	}
}
