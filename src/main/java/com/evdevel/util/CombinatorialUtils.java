/*
 * Builds space-joined strings from each subset of two or more tokens, and from each ordering of
 * each such subset. It also splits text into token lists, optionally without duplicates.
 * combinations and permutations take index arrays from CombinationIterator and PermutationIterator
 * and map them back to tokens, so their output order follows those iterators.
 */
package com.evdevel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class for creating permutations, combinations and tokens.
 */
public class CombinatorialUtils 
{
  public static ArrayList combinations(List tokens)
  {
    ArrayList ret = new ArrayList();
    int elements = tokens.size();
    // Subset sizes start at 2, so single tokens never appear and fewer than two tokens give an
    // empty list. For tokens A, B, C the sizes are 2 and 3.
    for( int i = 2; i <= elements; i ++)
    {
      CombinationIterator iter = new CombinationIterator( elements, i);
      while( iter.hasNext())
      {
        int[] a = iter.next();
        // build a string containing the combinations
        StringBuffer permutation = new StringBuffer();
        for ( int j = 0; j < a.length; j ++ )
        {
          permutation.append( tokens.get( a[j]) + " ");
        }
        // Trimming drops the space appended after the last token.
        ret.add( permutation.toString().trim());
      }
    }
    return ret;
  }

  public static ArrayList permutations(List tokens)
  {
    ArrayList ret = new ArrayList();
    int elements = tokens.size();
    for( int i = 2; i <= elements; i ++)
    {
      CombinationIterator iter = new CombinationIterator( elements, i);
      while( iter.hasNext())
      {
        int[] a = iter.next();
        // spawn nr of tokens permutations iterator
        PermutationIterator iter2 = new PermutationIterator( a.length);
        while( iter2.hasNext())
        {
          int[] b = iter2.next();
          // build a string containing one permutation of the tokens
          StringBuffer permutation = new StringBuffer();
          for ( int j = 0; j < b.length; j ++ )
          {
            // b holds positions within the chosen subset a, so a[b[j]] maps back to an index in
            // tokens.
            permutation.append( tokens.get( a[ b [j]]) + " ");
          }
          ret.add( permutation.toString().trim());
        }
      }
    }
    return ret;
  }

	public static ArrayList tokenize(String data, String separators)
	{
		ArrayList tokens = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(data, separators);
		while (tokenizer.hasMoreTokens())
			tokens.add(tokenizer.nextToken());
		
		return tokens;
	}

	/**
	 * Each contains check scans the list, so the cost grows quadratically with the token count.
	 * First occurrences keep their original order.
	 */
	public static ArrayList tokenizeUnique(String data, String separators)
	{
		ArrayList tokens = new ArrayList();
		Object tempToken;
		for (Iterator it = tokenize(data,separators).iterator();it.hasNext();)
		{
			tempToken = it.next();
			if (!tokens.contains(tempToken))
				tokens.add(tempToken);
		}
		return tokens;
	}

	public static boolean isEven(int number)
	{
		// This also holds for negatives: -4 % 2 is 0, while -3 % 2 is -1.
		return (number % 2 == 0);
	}
}
