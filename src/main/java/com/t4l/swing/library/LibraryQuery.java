/*
 * Turns search text into query strings for a resource library and orders the results found. The
 * constructor drops insignificant words, and words the spell checker reads as them, into
 * searchText, and keeps queriedText as given. getQuery starts from searchText and, when the
 * matching flags are set, appends singular and plural variants and a copy with each word swapped
 * for its top suggestion, joined by a space or by OR when exactMatchesOnly is set. Suggestions are
 * cached in a TermSuggestions object and ranked against words supplied through index.
 * getPreferredComparator supplies the sort order for labels, URLs and resource objects.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.spell.SimpleSpellCheck;
import com.t4l.util.StringSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JLabel;

public class LibraryQuery{
	/**
	 * Also passed to split as a regex, which matches it literally because it holds no special
	 * characters.
	 */
	public static final String OR=" OR ";
	
	private final String queriedText;
	/**
	 * After construction this holds the kept words joined by single spaces, or the given text
	 * unchanged when it has one word or no significant word.
	 */
	private String searchText;
	private Object parent=null;
	
	public LibraryQuery(String searchText, Object parent){
		this.queriedText=searchText;
		this.searchText=searchText;
		// Runs before parent is set; it relies only on the field initializers, which Java runs
		// before this body, so every option flag is false and getQuery returns searchText itself.
		cleanTerms();
		
		// One level of unwrapping is enough: a LibraryQuery given as parent already unwrapped its
		// own parent, so getParent never returns a LibraryQuery.
		if(parent instanceof LibraryQuery)
			parent=((LibraryQuery)parent).getParent();
		
		
		this.parent=parent;
	}
	
	private boolean exactMatchesOnly=false;
	/**
	 * Reads its words through getQuery, so it must run while every option flag is still false, or
	 * the appended variants would be cleaned too.
	 */
	private void cleanTerms(){
		String[] terms=getQueryWords();
		
		// A single word is kept even if insignificant, so "photos" alone still searches for
		// "photos".
		if(terms.length==1)return;
		
		ArrayList<String> termsList=new ArrayList<String>(Arrays.asList(terms));
		ArrayList<String> insignificantTerms=new ArrayList<String>();
		
		// Records each insignificant word found among the terms, ignoring case; keepLooking stops
		// at the first hit, so each list word is recorded once and List.remove later takes out its
		// first equal occurrence.
		for(String w:insignificantWords){
			boolean keepLooking=true;
			for(int i=0;i<termsList.size()&&keepLooking;i++){
				if(termsList.get(i).equalsIgnoreCase(w)){
					insignificantTerms.add(w);
					keepLooking=false;
				}
			}
		}
		
		for(String t:insignificantTerms){
			termsList.remove(t);
		}
		insignificantTerms.clear();
		
		// A word whose first five spelling suggestions include an insignificant word counts as a
		// misspelling of it, e.g. "teh" is dropped if the checker offers "the". Removal waits
		// until after the loop because removing inside this for-each would throw
		// ConcurrentModificationException.
		for(String w:termsList){
			String[] tSuggestions=SimpleSpellCheck.checkSpelling(w, null);
			if(tSuggestions!=null){
				boolean keepLooking=true;
				for(int i=0;i<5&&i<tSuggestions.length&&keepLooking;i++){
					for(int j=0;j<insignificantWords.length&&keepLooking;j++){
						if(insignificantWords[j].equalsIgnoreCase(tSuggestions[i])){
							insignificantTerms.add(w);
							keepLooking=false;
						}
					}
				}
			}
		}
		
		for(String t:insignificantTerms){
			termsList.remove(t);
		}
		// If every word was dropped, searchText keeps the given text, so "the pictures" still
		// queries "the pictures" rather than an empty string.
		if(!termsList.isEmpty())
			searchText=concatenateWords(termsList.toArray(new String[termsList.size()]));
	}
	
	/**
	 * @return " " by default or " OR " for exact matches
	 */
	private String getTermSeparator(){
		if(getExactMatchesOnly())return OR;
		return " ";
	}
	
	/**
	 * The plural part is appended only when non-empty, but the suggestion part whenever enabled,
	 * even when it equals searchText, as it does before any suggestions are computed.
	 */
	public String getQuery(){
		StringBuilder query=new StringBuilder(searchText);
		if(usePluralCombinations){
			String pluralizationAppendage=getPluralizationRelatedQuery();
			if(!pluralizationAppendage.isEmpty()){
				query.append(getTermSeparator());		
				query.append(pluralizationAppendage);
			}
		}
		if(useTermSuggestions){
			query.append(getTermSeparator());
			query.append(getQueryWithAllBestSuggestedReplacements());
		}		
		return query.toString();
	}
	
	/**
	 * false gives the cleaned text without any plural or suggestion additions.
	 */
	public String getRawQuery(boolean original){
		if(original)return queriedText;
		return searchText;
	}
	
	/**
	 * Empty until suggestions are computed. onlyTheBest applies only when more than one word has
	 * an entry; with a single word every suggestion is returned. Words are visited in HashMap
	 * order.
	 */
	public ArrayList<String> getSuggestionList(boolean onlyTheBest){
		ArrayList<String> suggestions=new ArrayList<String>();
		if(termSuggestions!=null){
			onlyTheBest=onlyTheBest&&termSuggestions.termSuggestions.keySet().size()>1;
			for(String term:termSuggestions.termSuggestions.keySet()){
				ArrayList<String> sList=termSuggestions.termSuggestions.get(term);
				if(!sList.isEmpty()){
					if(onlyTheBest)
						suggestions.add(sList.get(0));
					else
						suggestions.addAll(sList);
				}
			}
		}
		return suggestions;
	}
	
	/**
	 * Each matching word restarts from the cleaned query, so if several words list the same
	 * replacement only the last one visited is swapped. String.replace changes every literal
	 * occurrence, including inside longer words; with no match the cleaned query is returned.
	 */
	public String getQueryWithSuggestedReplacement(String replacement){
		// The all-best rewrite is already a full query, so it is returned as it stands.
		if(getQueryWithAllBestSuggestedReplacements().equals(replacement))return replacement;
		String query=getRawQuery(false);
		
		Map<String,ArrayList<String>> termSuggestions=getSuggestions();
		if(termSuggestions!=null)
			for(String term:termSuggestions.keySet()){
				ArrayList<String> suggestionsForTerm=termSuggestions.get(term);
				if(suggestionsForTerm.contains(replacement)){
					query=getRawQuery(false);
					query=query.replace(term,replacement);
				}
			}
		
		return query;
	}
	
	/**
	 * Replacements build up on one string, one word at a time in HashMap order; words without
	 * suggestions stay, and with no cache the cleaned query is returned.
	 */
	public String getQueryWithAllBestSuggestedReplacements(){
		String query=getRawQuery(false);
		
		Map<String,ArrayList<String>> termSuggestions=getSuggestions();
		if(termSuggestions!=null)
			for(String term:termSuggestions.keySet()){
				ArrayList<String> suggestionsForTerm=termSuggestions.get(term);
				if(!suggestionsForTerm.isEmpty()){
					String replacement=suggestionsForTerm.get(0);
					query=query.replace(term,replacement);
				}
			}
		return query;
	}
	
	
	/**
	 * Includes any appended plural and suggestion parts.
	 */
	public String[] getIndividualQueryTerms(){
		return getQuery().split(getTermSeparator());
	}
	
	/**
	 * Splits each term on single spaces, skipping terms that are only whitespace.
	 */
	private String[] getQueryWords(){
		String[] terms=getIndividualQueryTerms();
		ArrayList<String> words=new ArrayList<String>();
		for(String term:terms){
			String trimmedTerm=term.trim();
        	if(!trimmedTerm.trim().isEmpty()){
        		words.addAll(Arrays.asList(term.split(" ")));
        	}
		}
		return words.toArray(new String[words.size()]);
	}
	
	/**
	 * Splits only searchText. getPluralizationRelatedQuery depends on this: going through getQuery
	 * would call it again whenever plural combinations are on, recursing without end.
	 */
	private String[] getRawIndividualQueryTerms(){
		return searchText.split(getTermSeparator());
	}
	
	/**
	 * When non-empty, ranks spelling suggestions in getWeightedSuggestions; getIndexedWords
	 * returns this set itself.
	 */
	private TreeSet<String> index = new TreeSet<String>();
	public Set<String> getIndexedWords(){
		return index;
	}
	public void index(final String word){
		index.add(word);
	}
	public void index(final Collection<String> words){
		index.addAll(words);
	}
	
	
	private static String[] insignificantWords={"the","of","an","a","and","or","pictures","picture","images","image","photos","photo"};
	
	private boolean useTermSuggestions=false;
	/**
	 * Computes suggestions at once unless a cache built with the same maxNumber and
	 * forceIfSpelledCorrectly exists; turning the flag off keeps the cache.
	 */
	public void setUseTermSuggestions(boolean useTermSuggestions, int maxNumber, boolean forceIfSpelledCorrectly){
		this.useTermSuggestions=useTermSuggestions;
		if(termSuggestions==null||termSuggestions.maxNumber!=maxNumber||termSuggestions.forceIfSpelledCorrectly!=forceIfSpelledCorrectly)
			getSuggestions(maxNumber, forceIfSpelledCorrectly);
	}
	/**
	 * The cache is keyed only by the two arguments, so words indexed later leave it unchanged.
	 * Words are read before termSuggestions is replaced, so with suggestions on they include the
	 * earlier replacement query; repeated words share one entry.
	 */
	public Map<String,ArrayList<String>> getSuggestions(int maxNumber, boolean forceIfSpelledCorrectly){
		if(termSuggestions==null||termSuggestions.maxNumber!=maxNumber||termSuggestions.forceIfSpelledCorrectly!=forceIfSpelledCorrectly){
			String[] terms=getQueryWords();
			termSuggestions=new TermSuggestions();
			termSuggestions.termSuggestions=new HashMap<String,ArrayList<String>>();
			termSuggestions.maxNumber=maxNumber;
			termSuggestions.forceIfSpelledCorrectly=forceIfSpelledCorrectly;
			for(int i=0;i<terms.length;i++){
				String term=terms[i];
				String[] rawSuggestions=SimpleSpellCheck.checkSpelling(term, null, forceIfSpelledCorrectly);
				ArrayList<String> weightedSuggestions=getWeightedSuggestions(rawSuggestions,maxNumber);
				termSuggestions.termSuggestions.put(term, weightedSuggestions);
			}
		}
		return termSuggestions.termSuggestions;
	}
	/**
	 * Null until suggestions have been computed.
	 */
	public Map<String,ArrayList<String>> getSuggestions(){
		if(termSuggestions!=null)
			return termSuggestions.termSuggestions;
		return null;
	}
	/**
	 * Null input gives an empty list. With indexed words, whole groups from
	 * StringSearch.getBestMatches are added in key order until at least maxNumber are held, so the
	 * result can pass it: maxNumber 3 with groups of 2 and 2 gives 4. Otherwise the first
	 * maxNumber raw suggestions are kept, e.g. 3 of 5.
	 */
	private ArrayList<String> getWeightedSuggestions(String[] rawSuggestions, int maxNumber){
		ArrayList<String> weightedSuggestions=new ArrayList<String>();
		if(rawSuggestions!=null){
			if(!index.isEmpty()){
				Map<Integer,ArrayList<String>> bestMatches=StringSearch.getBestMatches(Arrays.asList(rawSuggestions), new Vector<String>(index), maxNumber);
				for(Integer key:bestMatches.keySet()){
					weightedSuggestions.addAll(bestMatches.get(key));
					if(weightedSuggestions.size()>=maxNumber)return weightedSuggestions;
				}
			}else{
				int length=Math.min(maxNumber, rawSuggestions.length);
				weightedSuggestions.addAll(Arrays.asList(Arrays.copyOf(rawSuggestions, length)));
			}
		}
		return weightedSuggestions;
	}
	
	
	
	
	
	
	
	
	
	private boolean usePluralCombinations=false;
	public void setUsePlurizationCombinations(boolean use){
		usePluralCombinations=use;
	}
	public String getPluralizationRelatedQuery(){
		StringBuilder newQuerySB=new StringBuilder("");
		// Case-insensitive, so variants differing only in case collapse, and output comes out
		// sorted.
		TreeSet<String> newQueryWordSet=new TreeSet<String>(new Comparator<String>(){
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}		
		});
		// Suffix tests run longest first so "puppies" becomes "puppy", not "puppie", and "boxes"
		// becomes "box", not "boxe"; the length limits leave a stem of at least two letters.
		for(String term:getRawIndividualQueryTerms()){
			String[] termParts=term.split(" ");
			String q=termParts[termParts.length-1];
			String rawCountForm=null;
			// guess the singular form of a plural last word, or the plural of a correctly spelled one
			if(q.endsWith("ies")&&q.length()>4)
				rawCountForm=q.substring(0,q.length()-3)+"y";
			else if(q.endsWith("es")&&q.length()>3)
				rawCountForm=q.substring(0,q.length()-2);
			else if(q.endsWith("s")&&q.length()>2)
				rawCountForm=q.substring(0,q.length()-1);
			else if(SimpleSpellCheck.checkSpelling(q, null)==null)
				rawCountForm=q+"s";
			// Terms whose last word matched no rule add nothing.
			if(rawCountForm!=null){
				// Up to five spellings of the guess fill the term's last slot, skipping a variant
				// equal to the term ignoring case; e.g. "red cats" with "cat" offered gives "red
				// cat".
				String[] countGuessSuggestions=SimpleSpellCheck.checkSpelling(rawCountForm, null);
				if(countGuessSuggestions!=null){
					for(int i=0;i<countGuessSuggestions.length&&i<5;i++){
						String newSuggestion=countGuessSuggestions[i];
						String[] termPartsModified=Arrays.copyOf(termParts, termParts.length);
						termPartsModified[termPartsModified.length-1]=newSuggestion;
						String newTerm=concatenateWords(termPartsModified);
						if(!newTerm.toLowerCase().equals(term.toLowerCase()))newQueryWordSet.add(newTerm);
					}
					// The set is cleared after each term, so every variant is written out once, and
					// the output of each term is separated from that of earlier terms.
					String[] newWords=newQueryWordSet.toArray(new String[newQueryWordSet.size()]);
					// A separator is added only when earlier output exists and there is something
					// new, so the result never starts with one.
					if(newWords.length>0&&newQuerySB.length()>0)newQuerySB.append(getTermSeparator());
					for(int i=0;i<newWords.length;i++){
						newQuerySB.append(newWords[i]);
						if(i<newWords.length-1)newQuerySB.append(getTermSeparator());
					}
					newQueryWordSet.clear();
				}else{
					// With no suggestions the guess is used as is: "red cats" gives "red cat" if
					// the checker returns nothing for "cat".
					if(newQuerySB.length()>0)newQuerySB.append(getTermSeparator());
					String[] termPartsModified=Arrays.copyOf(termParts, termParts.length);
					termPartsModified[termPartsModified.length-1]=rawCountForm;
					newQuerySB.append(concatenateWords(termPartsModified));
				}
			}	
		}
		return newQuerySB.toString();
	}
	
	/**
	 * {"red","cat"} gives "red cat"; an empty array gives an empty string.
	 */
	private String concatenateWords(String[] parts){
		StringBuilder phrase=new StringBuilder("");
		for(String word:parts){
			phrase.append(word);
			phrase.append(" ");
		}
		return phrase.toString().trim();
	}
	public Object getParent(){
		return parent;
	}
	
	public void setExactMatchesOnly(boolean exactMatchesOnly){
		this.exactMatchesOnly=exactMatchesOnly;
	}
	
	public boolean getExactMatchesOnly(){
		return exactMatchesOnly;	
	}
	
	private Comparator<Object> defaultComparator;
	/**
	 * Built on first use and reused for this query.
	 */
	public Comparator<Object> getPreferredComparator(){
		if(defaultComparator==null){
			defaultComparator=new QueryComparator();		
		}
		return defaultComparator;
	}
	
	/**
	 * Orders FileLibraryObject entries first, MediaServerLibraryObject next and
	 * Pics4LearningLibraryObject last; ties and other kinds put containers first when
	 * OSTricks.usingWindows is set, then use natural string order.
	 */
	private class QueryComparator  extends NaturalStringComparator{
		public int compare(Object obj1,Object obj2){
			boolean obj1Container=false, obj2Container=false;
			if(obj1 instanceof LibraryResourceLabel&&obj2 instanceof LibraryResourceLabel){
				ResourceObject o1=((LibraryResourceLabel)obj1).getLibraryObject();
				ResourceObject o2=((LibraryResourceLabel)obj2).getLibraryObject();
				// Returns early only when the two objects fall in different groups; otherwise
				// falls through to the container and text checks.
				if(o1 instanceof FileLibraryObject){
					if(!(o2 instanceof FileLibraryObject))return -1;//o1<o2
				}else if(o1 instanceof MediaServerLibraryObject){
					if(o2 instanceof FileLibraryObject)return 1;//o1>o2
					if(o2 instanceof Pics4LearningLibraryObject)return -1;
				}else if(o1 instanceof Pics4LearningLibraryObject){
					if(!(o2 instanceof Pics4LearningLibraryObject))return 1;
				}
				
				obj1Container=o1.isResourceContainer();
				obj2Container=o2.isResourceContainer();
				
				if(OSTricks.usingWindows){
					if(obj1Container&&!obj2Container)return -1;
					else if(obj2Container&&!obj1Container)return 1;
				}
				
				return super.compare(((LibraryResourceLabel)obj1).getText(), ((LibraryResourceLabel)obj2).getText());
			}
			
			// For URLs, isQuery stands in for being a container.
			if(obj1 instanceof ExtendedURL&&obj2 instanceof ExtendedURL){
				ExtendedURL u1=(ExtendedURL)obj1;
				ExtendedURL u2=(ExtendedURL)obj2;
				obj1Container=u1.isQuery();
				obj2Container=u2.isQuery();
				
				if(OSTricks.usingWindows){
					if(obj1Container&&!obj2Container)return -1;
					else if(obj2Container&&!obj1Container)return 1;
				}
				
				return super.compare(u1.getName(), u2.getName());
			}
			
			// Other pairs are reduced to label text or resource name, keeping the resource
			// container flag, then compared by toString.
			if(obj1 instanceof JLabel)obj1=((JLabel)obj1).getText();
			if(obj2 instanceof JLabel)obj2=((JLabel)obj2).getText();
			
			if(obj1 instanceof ResourceObject){
				obj1Container=((ResourceObject)obj1).isResourceContainer();
				obj1=((ResourceObject)obj1).getName();
			}
			if(obj2 instanceof ResourceObject){
				obj2Container=((ResourceObject)obj2).isResourceContainer();
				obj2=((ResourceObject)obj2).getName();
			}
			
			if(OSTricks.usingWindows){
				if(obj1Container&&!obj2Container)return -1;
				else if(obj2Container&&!obj1Container)return 1;
			}
			
			return super.compare(obj1.toString(), obj2.toString());
		}
	}
	
	public String toString(){
		return "Query: \""+searchText+"\" Exact Matches: "+exactMatchesOnly;
	}
	
	private TermSuggestions termSuggestions=null;
	/**
	 * Keeps the maxNumber and forceIfSpelledCorrectly used to build the map, so a request with
	 * other values rebuilds it.
	 */
	private class TermSuggestions{
		Map<String,ArrayList<String>> termSuggestions=null;
		boolean forceIfSpelledCorrectly=false;
		int maxNumber=0;
	}
}
