package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public interface ISearchKeyword 
{
    
    /**
     * Distinct codes 0 to 2 for the kind of a parameter.
     */
    public static final int kLabel      = 0;
    public static final int kDrop       = 1;
    public static final int kText       = 2;

    /**
     * Resource bundle keys, resolved through Message.Arg, that describe parameter values.
     */
    public final static String kAllWords      = "all.words";
    public final static String kAnyWord       = "any.word";
    public final static String kExactPhrase   = "exact.phrase";
    public final static String kNoneOfTheWords= "none.of.words";


    public final static String kTextInTitle   = "text.in.title";
    public final static String kTextInBody    = "text.in.body";
    public final static String kTextAnywhere  = "text.anywhere";
    public final static String kTextInURL     = "text.in.url";
    public final static String kTextInLinks   = "text.in.link";

    /**
     * Resource bundle keys for the two parameter labels.
     */
    public final static String kSearchUsing   = "search.using";
    public final static String kSearchTextIn  = "search.text.in";

    
    /**
     * aParameters is the map from GetQueryParameters after the user made selections; aQueryType
     * chooses which kind of query is built.
     */
    public URL GetQuery(String aSearchValue, String aPageValue,
                        HashMap aParameters, int aQueryType)
      throws MalformedURLException;


    public HashMap GetQueryParameters(String aSearchEngineName);
    public String GetParameterDescription(String aSearchEngineName, 
                                          int aParameterIndex);
    public String GetValueDescription(String aSearchEngineName, 
                                      int aParameterIndex,
                                      int aValueIndex);
    public int GetMaxParameterIndex();
    public int[] GetParameterType(int aParameterIndex);

    /**
     * Fills the map that GetQueryParameters returns.
     */
    public void BuildSEParameters();
    
}
