/*
 * Generates and verifies 18-letter registration codes, printed as three dash-separated blocks of
 * six. A code begins with a two-letter product code, a version letter, a type letter and an
 * eight-letter id. generateCode reverses the bytes of those twelve characters, Base64-encodes them
 * and pads the code with letters taken from the end of that encoding. checkCode strips separators
 * and rebuilds the code from the caller's version plus the product, type and id read from the
 * code. It accepts the code only when the rebuild matches, trying the plain product code first and
 * then the bundle mapping held in productMap. generate and main produce batches of codes, and
 * isOldCode checks a separate digit-based format.
 */
package com.t4l.registrar;

import com.t4l.io.FileLogger;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;

public class Code {
    /**
     * Each constant becomes a letter a to d in generateCode; checkCode maps A, B and D back and
     * treats any other letter as MULTIPLE_USER.
     */
    public enum Type {SINGLE_USER, FIVE_PACK, MULTIPLE_USER, TRAINING_CENTER}
    
    /**
     * Returned by both checkCode overloads for every failure; null means success.
     */
    static String returnErrorInvalidCode = "Invalid Registration Code";
    
    /**
     * Maps a lower-case product key either to its two-letter code or to a nested table. The nested
     * table holds the bundle code under "id", the bundle version under "version" and, under each
     * member's lower-case code, the member version the bundle includes.
     */
    static Hashtable<String, Object> productMap = initProductMap();
    private static Hashtable<String, Object> initProductMap(){//using Object as value to allow for sub hashtables.
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put("twist", "TW");
        hash.put("imageblender", "IB");
        hash.put("pixie", "PX");
        hash.put("pixiehomeedition", "PH");
        hash.put("webblender", "WB");
        hash.put("share", "SH");
        hash.put("videoblender", "VB");
        hash.put("frames", "FR");
        hash.put("imaginationsuite", getISHash());
        return hash;
    }
    private static Hashtable<String, Object> getISHash(){
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put("id", "IS");
        hash.put("version", new Integer(1));
        hash.put("ib", new Integer(3));
        hash.put("wb", new Integer(1));
        hash.put("px", new Integer(1));
        
        return hash;
    }
    

    /**
     * Builds one formatted code; with appcode null the code is looked up from app, and version
     * must be 0 to 26 for intToLetter. With an eight-letter id the unpadded string has twelve
     * characters, so six padding letters are added. These are first the letters of the Base64 text
     * read backwards from its end, then, once its start is passed, its digits read again from the
     * end and turned into letters, so '0' and '1' both give 'A'.
     */
    private static String generateCode(String app, String appcode, int version, Type type, String id) {
        char typeChar;
        if (Type.SINGLE_USER.equals(type)) typeChar = 'a';
        else if (Type.FIVE_PACK.equals(type)) typeChar = 'b';
        else if (Type.MULTIPLE_USER.equals(type)) typeChar = 'c';
        else if (Type.TRAINING_CENTER.equals(type)) typeChar = 'd';
        else throw new RuntimeException("unsupported type: " + type);
        
        if(appcode == null)
            appcode = getAppcode(app);
        String ret = appcode;
        ret += intToLetter(version);
        ret += typeChar;
        ret += id;
        
        // Upper-casing before encoding makes the result independent of the case of the product
        // code and id.
        String encoded = encode(appcode, ret.toUpperCase());
        
        int i = encoded.length() - 1;
        boolean checkedAllLetters = false;
        while (ret.length() < 18) {
            if (i < 0) {
                checkedAllLetters = true;
                i = encoded.length() - 1;
            }
            String t = encoded.substring(i, i + 1);
            
            char c = t.charAt(0);
            if (!checkedAllLetters) {
                if (Character.isLetter(c)) {
                    ret += t;
                }
            } else {
                if (Character.isDigit(c)) {
                    try {
                        int j = Integer.parseInt(t);
                        ret += intToLetter(j);
                    } catch (java.lang.NumberFormatException nfe) {
                    }
                }
            }
            i--;
        }
        
        // This also lifts lower-case letters picked from the Base64 text, e.g. 'q' becomes 'Q'; a
        // longer id is simply cut at 18 characters.
        String s = ret.toUpperCase();
        return s.substring(0, 6) + "-" + s.substring(6, 12) + "-"
                + s.substring(12, 18);
    }


    /**
     * Returns the two-letter code for a product key in any case, the "id" of a bundle table, or
     * null for an unknown key.
     */
    private static String getAppcode(String app) {
        Object o = productMap.get(app.toLowerCase());
        if(o instanceof String){
            return (String) o;
        }
        if (o instanceof Hashtable<?, ?>){
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> h = (Hashtable<String, Object>)o;
            return (String)h.get("id");
        }
        return null;
    }

    static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Gives the 1-based position of a letter, e.g. "C" gives 3; a string not in the alphabet gives
     * 0.
     */
    public static int ordinal(String c) {
        return alphabet.indexOf(c) + 1;// -1+1 = 0 is error
    }

    /**
     * Maps 1 to 26 onto A to Z, e.g. 3 gives "C"; 0 also gives "A" because it is not decremented,
     * and values above 26 or below 0 make substring throw.
     */
    public static String intToLetter(int i) {
        if (i != 0) i--;
        return alphabet.substring(i, i + 1);
    }

    /**
     * Turns the decimal digits of l into letters from the right. Each digit is paired with the one
     * to its left: a pair worth at most 25 becomes one letter and uses both digits, otherwise only
     * the right digit is used. For 1234, '34' is over 25 so '4' gives D, then '23' gives W and
     * uses up the '2', leaving "DW". That is padded with the fixed six letters to "DWQWERTY", and
     * longer results are cut to eight letters.
     */
    private static String longToOrinalStrings(long l) {
        String ret = "";
        String s = String.valueOf(l);
        String temp = "";
        for (int i = s.length() - 1; i >= 1; i--) {
            temp = s.substring(i, i + 1);

            String ptemp = s.substring(i - 1, i);
            try {
                // Integer.decode reads a pair with a leading zero as octal, so "07" is 7 while
                // "08" and "09" throw and that position adds no letter.
                int v = Integer.decode(ptemp + temp);
                if (v > 25) v = Integer.decode(temp);
                else i--;
                ret += intToLetter(v);
            } catch (NumberFormatException e) {;
            }
        }
        if (ret.length() < 8) {
            ret += "QWERTY";
        }
        if (ret.length() > 8) {
            ret = ret.substring(0, 8);
        }
        return ret;
    }

    

    /**
     * Reverses the bytes of the given string and Base64-encodes the result.
     * For Pixie Home Edition ("PH") the first two bytes stay in place and
     * only the rest is reversed.
     * 
     * @param appcode the application code
     * @param s the code to encode
     * @return the Base64 encoding of the reordered bytes
     */
    private static String encode(String appcode, String s) {
        byte[] bytes = s.getBytes();
        int last = bytes.length - 1;
        byte[] reversed = new byte[bytes.length];
        if (appcode.toUpperCase().equals("PH")) {
            // for PixieHE the first two bytes keep their location
            reversed[0] = bytes[0];
            reversed[1] = bytes[1];
            // For PH, i = last reads bytes[2] and i = 2 reads bytes[last], so only indexes 2 to
            // last are reversed.
            for (int i = last; i >= 2; i--) {
                reversed[i] = bytes[last - i + 2];
            }
        } else {
            for (int i = last; i >= 0; i--) 
                reversed[i] = bytes[last - i];
        }
        
        String ret = Base64.encodeBase64String(reversed);
        return ret;
    }
    

    /**
     * Set by the four-argument checkCode to say why it rejected a code; being static, each call
     * overwrites it.
     */
    static String msg = "";

    /**
     * Accepts the code if it matches under the plain product code and version; only when that
     * fails is it checked again with the bundle version mapping, whose result is returned.
     */
    public static String checkCode(String app, int version, String reg) {
        if(Code.checkCode(app, version, reg, false)==null) return null;
        return Code.checkCode(app, version, reg, true);
    }
    /**
     * Returns null for a valid code and the invalid-code message otherwise. The version letter
     * inside the code is never read: version comes from the caller or from checkVersion, so a code
     * made for another version fails the final comparison.
     */
    public static String checkCode(String app, int version, String reg, boolean bundle) {
        reg = reg.toUpperCase();
        // Dashes, spaces, underscores and commas are dropped so any grouping is accepted; what
        // remains must be exactly 18 characters.
        String s = MiscIO.replaceText(reg, "-", "");
        s = MiscIO.replaceText(s, " ", "");
        s = MiscIO.replaceText(s, "_", "");
        s = MiscIO.replaceText(s, ",", "");
        
        if (s.length() != 18) {
            msg = "There is not enough characters to test";
            return returnErrorInvalidCode;
        }
        
        String appcode = s.substring(0, 2);
        // checkApp may return the bundle code instead of the product code, and the code is then
        // rebuilt with the bundle code.
        appcode = checkApp(app, appcode);
        if (appcode == null) {
            msg = "Invalid appcode";
            return returnErrorInvalidCode;
        }
        
        if(bundle){
            version = checkVersion(app, version);
        }
        
        // Index 2 is the version letter and index 3 the type letter; any type letter other than A,
        // B or D is rebuilt as 'c', so among the rest only C can match.
        String typeChar = s.substring(3, 4);
        Type type;
        if (typeChar.equalsIgnoreCase("A")) {
            type = Type.SINGLE_USER;
        } else if (typeChar.equalsIgnoreCase("B")) {
            type = Type.FIVE_PACK;
        } else if (typeChar.equalsIgnoreCase("D")) {
            type = Type.TRAINING_CENTER;
        } else {
            type = Type.MULTIPLE_USER;
        }
        
        // The id letters are reused unchanged, so the comparison tests the product code, the
        // version and type letters, and the six padding letters derived from them.
        String id = s.substring(4, 12);

        String check = generateCode(app, appcode, version, type, id);
        check = MiscIO.replaceText(check, "-", "");
        
        if (check.equals(s)) {
            return null;
        }
        
        return returnErrorInvalidCode;
        
    }
    
    /**
     * Reads index 3 of the raw string without removing separators; in the XXXXXX-XXXXXX-XXXXXX
     * layout that is still the type letter.
     */
    public static boolean isUpgradeCode(String s){
        String type = s.substring(3, 4);
        return (type.equalsIgnoreCase("U"));
    }
    
    /**
     * Returns appcode when it equals the product's own two-letter code. Otherwise it returns the
     * "id" of a bundle table that lists the product's code, without comparing it with appcode. A
     * product coded IB given a code starting TW yields IS, and the code rebuilt with IS then fails
     * in checkCode. Unknown keys and bundle keys give null.
     */
    private static String checkApp(String app, String appcode) {
        String applc = app.toLowerCase();
        Object o = productMap.get(applc);
        if(o instanceof String){
            if(appcode.equals((String)o))
                return appcode;
            // maybe appcode matches something in another application
            // see Imagination Suite (IS)
            // we attempt to find it here:
            Enumeration e = productMap.elements();
            while(e.hasMoreElements()){
                Object obj = e.nextElement();
                if(obj instanceof Hashtable<?, ?>){
                    @SuppressWarnings("unchecked")
                    Hashtable<String, Object> t = (Hashtable<String, Object>)obj;
                    String realappcode = getAppcode(app);
                    if(t.get(realappcode.toLowerCase())!=null){
                        return (String)t.get("id"); // return IS (appcode for Imagination Suite)
                    }
                }
                
            }
        }
        return null;
    }


    /**
     * When a bundle table lists app's code with a member version equal to version, the bundle
     * version is returned instead. App code IB with version 3 matches the table's ib entry of 3
     * and gives 1; otherwise version comes back unchanged. app must be a known product key, which
     * checkApp has already ensured when called from checkCode.
     */
    private static int checkVersion(String app, int version) {
        Enumeration<Object> e = productMap.elements();
        while(e.hasMoreElements()){
            Object obj = e.nextElement();
            if(obj instanceof Hashtable<?, ?>){
                @SuppressWarnings({ "unchecked" })
                Hashtable<String, Object> t = (Hashtable<String, Object>)obj;
                String realappcode = getAppcode(app);
                if(t.get(realappcode.toLowerCase())!=null){
                    int v = (Integer)t.get(realappcode.toLowerCase());
                    if(v==version){
                        int n = (Integer)t.get("version");
                        return n;
                    }
                }
            }
            
        }
        
        return version;
        
    }
    
    
    /**
     * After dropping non-alphanumerics, indexes 2 and 3 must be letters and every other character
     * a digit. The first two digits read as a number must be at least step1. Any exception, such
     * as a string too short for charAt or too many digits for parseInt, yields false.
     */
    public static boolean isOldCode(String s, int step1){
        try {
            StringBuffer b = new StringBuffer();
            for(int i = 0; i<s.length(); i++){
                if(Character.isLetterOrDigit(s.charAt(i)))
                    b.append(s.charAt(i));
            }
            s = b.toString().toUpperCase();
            for (int i = 0; i < s.length(); i++) {
                if (i == 2 || i == 3) {
                    if (!Character.isLetter(s.charAt(i))) return false;
                } else {
                    if (!Character.isDigit(s.charAt(i))) return false;
                }
            }
            // validated the basic syntax
            
            if ((10 * Character.getNumericValue(s.charAt(0))
                    + Character.getNumericValue(s.charAt(1)))
                    < step1) return false;
            
            // Letter 2 must equal 'A' plus digits 4 and 5, and letter 3 'A' plus digits 7 and 8.
            // With digits 4 to 8 being 04701 these give 'E' and 'B', and the checksum is 1 * 1000
            // + 47 = 1047, which passes.
            char c = (char) ('A' + Character.getNumericValue(s.charAt(4))
                    + Character.getNumericValue(s.charAt(5)));
            if (c != s.charAt(2)) return false;
            
            c = (char) ('A' + Character.getNumericValue(s.charAt(7))
                    + Character.getNumericValue(s.charAt(8)));
            if (c != s.charAt(3)) return false;
            
            // now check the checksum
            String firstDigits = s.substring(4, 7);
            String lastDigits = s.substring(7);
            int firstNumber = Integer.parseInt(firstDigits);
            int lastNumber = Integer.parseInt(lastDigits);
            // the combined digits must be a multiple of 1047
            if ((lastNumber * 1000 + firstNumber) % 1047 != 0) return false;
            
            return true; // it validated a previous code
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Four arguments (product key, version, Type constant name, count) write that many codes to a
     * log file named after the product. Otherwise one code of each type is written for a few
     * product keys, with versions read by reflection. Bad numbers or type names raise
     * IllegalArgumentException (NumberFormatException is a subclass), and they, like a failed
     * save, end with exit status 1.
     */
    public static void main(String[] args) {
        long t = System.currentTimeMillis();
        
        String requestedAppName = "";
        int requestedVersion = -1;
        Type requestedType = null;
        int requestedNumber = -1;
        boolean notSpecified = false;
        
        if(args.length==4){
            requestedAppName = args[0];
            requestedVersion = Integer.valueOf(args[1]);
            requestedType = Type.valueOf(args[2]);
            requestedNumber = Integer.valueOf(args[3]);
        }
        else {
            System.out.println("**********\nYou can specify what you want from the command line: [app name, version, reg code type, number of reg codes]\nNow just printing one code of each type for the latest version of each product.\n**********\n\n");
            notSpecified = true;
        }
        
        File file = SessionManager.getLogLocation(requestedAppName+" Registration Codes.txt");
        
        try {
            
            FileLogger log = new FileLogger(file, true);
            log.setTimeStampVisible(false);
            
            if(notSpecified){
                
                Iterator<String> i = productMap.keySet().iterator();
                while(i.hasNext()){
                    String appName = i.next();
                    
                    // Keys without a branch here are skipped; a class absent from the classpath
                    // throws ClassNotFoundException and ends the run.
                    int version = -1;
                    //lookup app and version like reflection;
                    if(appName.equals("frames"))
                        version = getVersion(Class.forName("com.t4l.frames.Frames"));
                    else if(appName.equals("pixie"))
                        version = getVersion(Class.forName("com.t4l.ib.pixie.Pixie"));
                    else if(appName.equals("pixie home edition"))
                        version = getVersion(Class.forName("com.t4l.ib.pixie.PixieHE"));
                    else if(appName.equals("share"))
                        version = getVersion(Class.forName("com.t4l.wb.WebBlender"));
                    else continue;
                    
                    Type[] types = Type.values();
                    for(Type type : types){
                        Set<String> codes = generate(appName, version, type, 1);
                        log.println(appName+" "+version+" (type: "+type+")  \t"+codes.iterator().next());
                    }
                    
                    log.println("\n\r");
                }
                
            }
            else {
                log.println(requestedNumber + " code(s) for "+requestedType + ":");
                
                Set<String> codes = generate(requestedAppName, requestedVersion, requestedType, requestedNumber);
                Iterator<String> iter = codes.iterator();
                while(iter.hasNext()){
                    log.println(iter.next());
                }
            }

            boolean worked = log.saveLog();
            if(!worked) throw new IOException();
            
            long end = System.currentTimeMillis() - t;
            System.out.println("log location: "+file.getPath());
            System.out.println("Finished: "+end+" ms");
            
            System.exit(0);
            
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (ClassNotFoundException cnfe){
            cnfe.printStackTrace();
            System.exit(1);
        } catch (IllegalArgumentException iae){
            iae.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Reads a static field named APPLICATION_VERSION as a float and keeps its integer part: 3.7
     * floors to 3, adding 0.5 gives 3.5 and the cast truncates back to 3. Returns -1 when the
     * field is absent or cannot be read as a float.
     */
    private static int getVersion(Class<?> clazz) {
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            if(field.getName().equals("APPLICATION_VERSION")){
                try {
                    field.setAccessible(true);
                    return (int)(Math.floor(field.getFloat(null))+0.5);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }
    
    /**
     * Makes ids from the current time plus 0, 1, 2 and so on, and keeps each code only if
     * checkCode accepts it and it is new. Each rejection or duplicate raises run by one, so the
     * loop ends only once num codes are kept. The returned set is in sorted order, not generation
     * order.
     */
    public static SortedSet<String> generate(String app, int ver, Type type, int num){
        long seed = System.currentTimeMillis();
        TreeSet<String> list = new TreeSet<String>();
        int err = 0;
        int duplicates = 0;
        int run = num;
        for(int i = 0; i<run; i++){
            long t = (seed+i);
            String id = Code.longToOrinalStrings(t);
            String s = Code.generateCode(app, null, ver, type, id);
            String check = Code.checkCode(app, ver, s);
            
            if(check!=null){
                err++;
                run++;
            }
            else if(list.contains(s)){
                duplicates++;
                run++;
            }
            else list.add(s);
            
        }
        
        if(err>0 || duplicates>0)
            System.err.println("Code: generate produced "+err+" errors and "+duplicates+" duplicates");
        
        return list;
    }
}
