package com.evdevel.util;

/**
 * Goes through the permutations of the indexes 0..n-1 in lexicographic order: for n 3,
 * {0,1,2}, {0,2,1}, {1,0,2}, {1,2,0}, {2,0,1}, {2,1,0}.
 */
public class PermutationIterator
{
	private int[] current;

	public PermutationIterator(int n)
	{
		current = new int[n];
		for (int i = 0; i < n; i++)
			current[i] = i;
	}

	public boolean hasNext()
	{
		return current != null;
	}

	/** The next permutation (a new array). */
	public int[] next()
	{
		int[] result = current.clone();
		int i = current.length - 2;
		while (i >= 0 && current[i] >= current[i + 1])
			i--;
		if (i < 0)
			current = null;
		else
		{
			int j = current.length - 1;
			while (current[j] <= current[i])
				j--;
			swap(i, j);
			for (int a = i + 1, b = current.length - 1; a < b; a++, b--)
				swap(a, b);
		}
		return result;
	}

	private void swap(int a, int b)
	{
		int t = current[a];
		current[a] = current[b];
		current[b] = t;
	}
}
