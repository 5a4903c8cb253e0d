/*
 * Removes listed words from text before it is spoken. The list is loaded from a bundled resource
 * on first use, TTSTokenizer splits the input into runs of letters or digits, and each token that
 * matches a list entry, ignoring case, is dropped. Punctuation is lost along the way, because only
 * letters and digits survive tokenizing, and the result is rebuilt with single spaces.
 */
package com.t4l.audio.tts;

import com.t4l.error.ErrorManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class TTSUtils
{
    private static Vector badWords;

    public static String badwordFilter( String text )
    {
        // badWords is non-null after the first call even if loading fails, so a missing resource
        // leaves an empty list and every word passes.
        if( badWords == null ) loadBadWordList();

        StringBuffer cleanBuffer = new StringBuffer();
        TTSTokenizer st = new TTSTokenizer( text );
        boolean clean;
        boolean foundBadWord = false;
        while( st.hasMoreTokens() )
        {
            String testWord = st.nextToken();
            clean = !isBadWord( testWord );
            if( clean )
            {
                // Each kept token gets a leading space, so "Hi, you!" becomes " Hi you", and empty
                // or all-punctuation input gives "".
                cleanBuffer.append( " " );
                cleanBuffer.append( testWord );
            }
            else
                foundBadWord = true;
        }
        String ret = cleanBuffer.toString();
        if( foundBadWord )
        {
            // The words have already been left out; this line only logs that something was
            // removed.
            System.err.println( "TEACHER, TEACHER, TEACHER, This student is trying to make the computer say bad words!" );
        }
        return ret;
    }

    private static boolean isBadWord( String word )
    {
        for( int i = 0; i < badWords.size(); i++ )
        {
            String badWord = (String)badWords.get( i );
            if( badWord.equalsIgnoreCase( word ) ) return true;
        }
        return false;
    }

    /**
     * Load the bad word list from a bundled resource file
     */
    private static void loadBadWordList()
    {
        // Assigned before reading so a failed load is not retried on every call. Each line of the
        // file, untrimmed, becomes one entry.
        badWords = new Vector();
        try
        {
            URL resource = TTSUtils.class.getResource( "resources/badwords.txt" );
            BufferedReader br = new BufferedReader( new InputStreamReader( resource.openStream() ) );

            String line = br.readLine();
            while( line != null )
            {
                badWords.add( line );
                line = br.readLine();
            }
        }
        catch( Exception e )
        {
            ErrorManager.println( e );
        }
    }

    /**
     * Splits text into runs of letters or digits. A token ends at whitespace, at a character that
     * is neither a letter nor a digit, or where the letter/digit kind changes. For example,
     * "abc12x" gives "abc", "12", "x", and "can't" gives "can" and "t".
     */
    static class TTSTokenizer
    {

        Vector vector = new Vector();

        public TTSTokenizer( String input )
        {
            // Tokens are emitted only at transitions or whitespace, so the trailing newline makes
            // the last token flush.
            input = input + "\n";// shove on the end of the line marker!

            // tokenize real fast!
            Vector vector = new Vector();
            StringBuffer token = new StringBuffer();
            char c;
            boolean lastWasLetter = false, lastWasDigit = false, add, isLetter, isDigit;
            for( int index = 0; index < input.length(); index++ )
            {
                c = input.charAt( index );
                isLetter = Character.isLetter( c );
                isDigit = Character.isDigit( c );

                add = isLetter || isDigit;

                // taken at a slight cost to simplicity, we want to divide when transitioning from
                // letters to digits
                if( ( index > 0 ) && ( ( lastWasDigit != isDigit ) || ( lastWasLetter != isLetter ) ) )
                {
                    if( token.length() > 0 )
                    {
                        vector.add( new String( token ) );
                        token = new StringBuffer();
                    }
                }

                if( ( c == ' ' ) || ( c == '\t' ) || ( c == '\n' ) )
                {
                    if( token.length() > 0 )
                    {
                        vector.add( new String( token ) );
                        token = new StringBuffer();
                    }
                }
                else
                {
                    if( add ) token.append( c );
                }

                lastWasDigit = isDigit;
                lastWasLetter = isLetter;
            }

            // only add nonzero tokens
            String s;
            // Tokens collected in the local vector above are copied into the field that
            // hasMoreTokens and nextToken read.
            for( int index = 0; index < vector.size(); index++ )
            {
                s = vector.elementAt( index ).toString();
                if( s.length() > 0 ) this.vector.add( s );
            }
        }

        public int countTokens()
        {
            return vector.size();
        }

        public boolean hasMoreTokens()
        {
            return vector.size() > counter;
        }

        private int counter = 0;

        /**
         * Past the end this returns null instead of throwing, so callers rely on hasMoreTokens.
         */
        public String nextToken()
        {
            try
            {
                String s = vector.elementAt( counter ).toString();
                counter++;

                return s;
            }
            catch( Exception e )
            {
                return null;
            }
        }
    }
}
