package com.evdevel.searchengine;

public class RegExDogpile {
			
	// Regex for getting the real target links
	
	public static final String kRegEx =	"<div\\s+class=\"listingMain\"(?:\\s+style=\"\\s*" +
		                                "padding-left:0px;\\s*\")*>\\s*<a\\s+[^>]*?href=\"(?:" +
										"http://\\S+[.](?:dogpile|google|overture|looksmart|" +
										"business|wc.ask|yahoo|about|doubleclick)[.]\\S+?(?:" +
										"rawto=|[?]rawURL=|&q=|&yargs=|ts=[|]|bdcu=|%26adurl%3D|" +
										"&adurl=|&u=|[?]u=|&zu=|%3Bi%3F|%26yargs%3D|%26u%3D|%26q%3D))*" +
										"(.*?)(?:&amp;|\")";
    
	// Found a special case that the results have a special format 
	// ( from the links dispayed and the real target link
   	// <li class="linkResultGoogle" ><div class="listingMain" 
	// style="padding-left:0px"><a 
	// href=\"http://www.dogpile.com/ws?rawURL=
	// http%3A%2F%2Fwww.google.com%2Fsearch%3Fclient%3Ddogpile%2526q%3Dcar%2526yargs%3D-
	// | &amp;targetSE=Google\" title=\"Open result in google
   	// Search Engine\" onMouseOver=\"status='Open result in 
	// google Search Engine';return true;\" onMouseOut=\"status='';
	// return true;\" rawURL=\"http://www.google.com/search?client=dogpile&q=car&yargs=-\" 
	// targetSE=\"Google\" target=\"new\">http://www.google.
   	// com/search?clien  ...[75k]</a></div></li>
	
	public static final String kNextRegEx = "<html.*class=\"wsPagerNext\"\\s+" +
		                                    "href=\"(.*?)\">Next";
	// Regular expression for no of results
    public static final String kNoResultsRegEx = "<B>\\s+\\d+\\s+[-]\\s+\\d+\\s+" +
		                                         "<[/]B>\\s+of\\s+(.*?)\\s+from" +
											     "\\s+All\\s+Search\\s+Engines";
	
	// Constants for various websites
	public static final String kSEUrl = "http://www.dogpile.com";
	public static final String kName = "Dogpile";
	public static final String kEncoding = "UTF-8";
}
