package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * This interface defines the functions every search engine must support
 * 
 */
public interface ISearchKeyword
{
    /**
     * Parameter type codes 0 to 3. They must stay distinct because code may compare or switch on
     * these values.
     */
    public static final int longMode = 0;

    public static final int caseMode = 1;

    public static final int voidMode = 2;

    public static final int intMode = 3;
    
    /**
     * Shared string keys. Changing a value changes every lookup that uses it across all
     * implementations.
     */
    public static final String allWords = "all.words";
    
    public static final String anyWord = "any.word";
    
    public static final String exactPhrase = "exact.phrase";
    
    public static final String noneOfWords = "none.of.words";
    
    public static final String textInTitle = "text.in.title";
    
    public static final String textInBody = "text.in.body";
    
    public static final String textAnywhere = "text.anywhere";
    
    public static final String textInUrl = "text.in.url";
    
    public static final String textInLink = "text.in.link";
    
    public static final String searchUsing = "search.using";
    
    public static final String searchTextIn = "search.text.in";
    
    public static final String googleDomainFilter = "google.domain.filter";
    
    /**
     * Qualifier keys that are paired with the filter keys above.
     */
    public static final String only = "only";
    
    public static final String dont = "dont";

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

    /***
     * Builds the query URL. paramHash is the map from GetQueryParameters after the user made
     * selections; type chooses which kind of query is built.
     * @param query The keyword 
     * @param domain The domain name.
     * @param paramHash The HashMap containing the search parameters. 
     * @param type The search type 
     * @return The search query URL 
     * @throws MalformedURLException 
     */
    public URL GetQuery(String query, String domain, HashMap paramHash, int type) throws MalformedURLException; 

    /**
     * Builds a list of search parameters as HashMap
     * @param query The keyword for the search engine
     * @return The list of search params
     */
    public HashMap GetQueryParameters(String query);
    
    /**
     * Gets the description of a search parameter
     * @param query The keyword
     * @param paramIndex The parameter index
     * @return The description of the parameter
     */
    public String GetParameterDescription(String query, int paramIndex);
    
    /***
     * Gets the description of the parameter index valueIndex.
     * @param query The keyword
     * @param paramIndex The parameter index.
     * @param valueIndex The parameter value index
     * @return The parameter value description
     */
    public String GetValueDescription(String query, int paramIndex, int valueIndex);
    
    /***
     * Gets the max parameter index supported by this search engine.
     * @return The max parameter index
     */
    public int GetMaxParameterIndex();
    
    /***
     * Gets the type of param paramIndex.
     * @param paramIndex The parameter index
     * @return The type of param paramIndex
     */
    public int[] GetParameterType(int paramIndex);
    
    /***
     * Builds the search engine parameters
     */
    public void BuildSEParameters();

}
