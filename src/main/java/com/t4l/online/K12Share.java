/*
 * Turns calls on domain objects into posts to a remote account service. Most methods pack ids and
 * settings into a URLVariables list and send it under an action name through the inherited
 * getResponseFromPOST. They then either return the raw reply bytes or run them through parseBuffer
 * and a factory that builds User, Category, Project, ProjectFile and similar objects. No state is
 * kept here beyond constants; connection settings go to OnlineApp through the constructor. The
 * rest renders a LinkedHashMap as indented key/value text for the console, with a static harness
 * scheduled through MiscAWT.invokeLater.
 */
package com.t4l.online;

import com.t4l.Application;
import com.t4l.awt.MiscAWT;
import com.t4l.dshields.StringUtils;
import com.t4l.online.URLVariables.FileVariable;
import com.t4l.online.URLVariables.StringVariable;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Specific Application Interface
public class K12Share extends OnlineApp
{
    public static final String K12SHARE_CREDENTIALS_PREF_KEY = "k12share.credentials";
    
    /* POST request parameter names */
    private final static String DAYS = "days";
    private final static String ORDER_BY = "orderBy";
    private final static String DATE = "date";
    private final static String LIMIT = "limit";
    private final static String SET_AS_DEFAULT = "setAsDefault";
    private final static String EXTENSION = "extension";
    private final static String HOW_MANY = "howMany";
    private final static String LANG_ID = "langId";
    private final static String ACTION = "action";
    private final static String UNCATEGORIZE_FILES = "uncategorizeFiles";
    private final static String CAT_ID = "catId";
    private final static String DESC = "desc";
    private final static String PARENT_ID = "parentId";
    private final static String PARENT_DIR_PATH = "parentDirPath";
    private final static String TITLE = "title";
    private final static String TYPE = "type";
    private final static String FILE_ID = "fileId";
    private final static String NAME ="name";
    private final static String FILE = "file";

    /**
     * All seven arguments go straight to OnlineApp. organizationID may be null, as MockWebBlender
     * and the test harness pass it. A line is printed to System.out on every construction.
     */
    public K12Share(Application app, String subdomain, String domain, String root_xml_element, String user, String password, String organizationID)//

    {
        super(app, subdomain, domain, root_xml_element, user, password, organizationID);
        System.out.println("K12Share class constructor invoked");
    }
    
    /**
     * Posts "whoami" with an empty parameter list, and UserFactory builds the User from the parsed
     * reply. The identity therefore comes from the server's answer, not from the user name given
     * to the constructor.
     */
    public User whoAmI() throws IOException {
        byte[] response = getResponseFromPOST( "whoami", new URLVariables() );
        return new UserFactory().createUser( parseBuffer(response) );
    }

    public Object updateUserProfile( LinkedHashMap params, /*optional*/ Boolean parseDataFlag ) throws IOException {
        String[] arRequiredKeys = {"gradeLevels", "subjects", FILE_ID, LANG_ID, DESC, "keywords", TITLE, TYPE};
        parseParamsForPostData(params,arRequiredKeys);
        /* TODO: Write it! */
        return getResponseFromPOST( "updateprofile", new URLVariables() );
    }
    
    /**
     * Returns the raw reply bytes typed as Object; nothing is parsed.
     */
    public Object logout() throws IOException {
        return getResponseFromPOST( "logout", new URLVariables() );
    }
    
    /**
     * name is always sent. A null parent or description is left out of the request, so no parentId
     * or desc pair appears. The parsed reply is returned as the new Category.
     */
    public Category createCategory( Category parent, String name, String description ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(NAME, name) );
        if (parent != null) {
            params.addValue( new StringVariable(PARENT_ID, parent.getId()) );
        }
        if (description != null) {
            params.addValue( new StringVariable(DESC, description) );
        }
        byte[] response = getResponseFromPOST( "createcategory", params );
        return new CategoryFactory().createCategory( parseBuffer(response) );
    }

    /**
     * category must not be null, since its id is read unconditionally. A null name or description
     * is omitted, so either one can be sent on its own. The parsed reply is returned as a
     * Category.
     */
    public Category renameFolder(Category category, String name, String description)//
        throws IOException //
    {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(CAT_ID, category.getId()) );
        if (name != null) {
            params.addValue( new StringVariable(NAME, name) );
        }
        if (description != null) {
            params.addValue( new StringVariable(DESC, description) );
        }
        byte[] response = getResponseFromPOST("renamecategory", params);
        return new CategoryFactory().createCategory( parseBuffer(response) );
    }

    public Category deleteCategory( Category category ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(CAT_ID, category.getId()) );
        // uncategorizeFiles is fixed at "1" on every delete; callers cannot choose otherwise
        // through this method.
        params.addValue( new StringVariable(UNCATEGORIZE_FILES, "1") );
        byte[] response = getResponseFromPOST("deletecategory", params);
        return new CategoryFactory().createCategory( parseBuffer(response) );
    }

    public SaveSessionResponse startSaveSession( Project project )//
        throws IOException //
    {
        return saveSession(project, "start");
    }

    public SaveSessionResponse commitSaveSession( Project project )//
        throws IOException //
    {
        return saveSession(project, "commit");
    }

    public SaveSessionResponse cancelSaveSession( Project project )//
        throws IOException //
    {
        return saveSession(project, "cancel");
    }

    /**
     * Shared body of the start, commit and cancel calls. All three send the project's id and type
     * plus the action string, so they differ only in that value; for example, commitSaveSession
     * sends action=commit. SaveSessionFactory parses the reply.
     */
    private SaveSessionResponse saveSession( Project project, String action )//
        throws IOException //
    {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        params.addValue( new StringVariable(ACTION, action) );
        byte[] response = getResponseFromPOST("savesession", params);
        return new SaveSessionFactory().createSaveSessionResponse( parseBuffer(response) );
    }

    /**
     * language must be non-null, since its id is read. howMany is fixed at "1", and isDefault is
     * encoded as "1" or "0", so true sends setAsDefault=1. The reply is parsed into a single
     * Project.
     */
    public Project createProjectEntry( String title, Language language, String extension, boolean isDefault )//
        throws IOException //
    {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(TITLE, title) );
        params.addValue( new StringVariable(LANG_ID, language.getId()) );
        params.addValue( new StringVariable(HOW_MANY, "1") );
        params.addValue( new StringVariable(EXTENSION, extension) );
        params.addValue( new StringVariable(SET_AS_DEFAULT, (isDefault ? "1" : "0")) );
        byte[] response = getResponseFromPOST("create", params);
        return new ProjectFactory().createProject( parseBuffer(response) );
    }

    /**
     * The project is identified by its id and type only, and the raw reply bytes are returned as
     * Object.
     */
    public Object openProject( Project project ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        return getResponseFromPOST( "open", params );
    }

    /**
     * Mirrors openProject with the close action; the reply is returned unparsed.
     */
    public Object closeProject( Project project ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        return getResponseFromPOST( "close", params );
    }

    public Object assignProjectToFolder( LinkedHashMap params, /*optional*/ Boolean parseDataFlag ) throws IOException {
        String[] arRequiredKeys = {CAT_ID, FILE_ID, TYPE};
        parseParamsForPostData(params,arRequiredKeys);
        /* TODO: Write it! */
        return getResponseFromPOST( "categorizeproject", new URLVariables() );
    }

    /**
     * filename is sent as the upload's name separately from the local File, so the stored name
     * need not match the file on disk. dirPath goes out as parentDirPath. Unlike the plain posts,
     * this call uses the four-argument getResponseFromPOST, passing true and the TaskDescription.
     */
    public ProjectFile uploadFile( Project project, String filename, String dirPath, File file, TaskDescription taskDescription )//
        throws IOException //
    {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        params.addValue( new StringVariable(PARENT_DIR_PATH, dirPath) );
        params.addValue( new FileVariable(FILE, filename, file) );
        byte[] response = getResponseFromPOST( "savefile", params, true, taskDescription );
        return new ProjectFileFactory().createProjectFile( parseBuffer(response) );
    }

    /**
     * Same request as uploadFile, field for field; only the action name differs
     * ("savefileimmediately").
     */
    public ProjectFile uploadFileImmediately( Project project, String filename, String dirPath, File file, TaskDescription taskDescription )//
    throws IOException //
    {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        params.addValue( new StringVariable(PARENT_DIR_PATH, dirPath) );
        params.addValue( new FileVariable(FILE, filename, file) );
        byte[] response = getResponseFromPOST( "savefileimmediately", params, true, taskDescription );
        return new ProjectFileFactory().createProjectFile( parseBuffer(response) );
    }

    /**
     * A file is addressed by its owning project's id plus its own name, type and directory path.
     * The reply bytes are returned as they arrive.
     */
    public byte[] downloadFile( ProjectFile file ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, file.getProjectId()) );
        params.addValue( new StringVariable(NAME, file.getName()) );
        params.addValue( new StringVariable(TYPE, file.getType()) );
        params.addValue( new StringVariable(PARENT_DIR_PATH, file.getDirPath()) );
        return getResponseFromPOST( "loadfile", params );
    }

    /**
     * Sends only fileId and type to the loadfile action, with no name or parentDirPath pair, and
     * returns the reply bytes unparsed.
     */
    public byte[] downloadProjectAsZIP( Project project ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        return getResponseFromPOST( "loadfile", params );
    }

    public Object getProjectPreview( LinkedHashMap params, /*optional*/ Boolean parseDataFlag ) throws IOException {
        String[] arRequiredKeys = {"fileID","authKey",TYPE};
        parseParamsForPostData(params,arRequiredKeys);
        /* TODO: Write it! */
        return getResponseFromPOST( "getpreview", new URLVariables() );
    }

    public Object deleteFile( LinkedHashMap params, /*optional*/ Boolean parseDataFlag ) throws IOException {
        String[] arRequiredKeys = {FILE_ID,NAME,TYPE};
        parseParamsForPostData(params,arRequiredKeys);
        /* TODO: Write it! */
        return getResponseFromPOST( "deletefile", new URLVariables() );
    }

    /**
     * DeleteRecordFactory parses the reply into a DeleteRecord.
     */
    public DeleteRecord deleteProject( Project project ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        byte[] response = getResponseFromPOST( "deleteproject", params );
        return new DeleteRecordFactory().createDeleteRecord( parseBuffer(response) );
    }

    /**
     * listCategories, listDirectory and listAllProjects all post "listprojects". They differ by
     * the excludeFiles flag, an optional catId and the factory that reads the reply. Here
     * excludeFiles is "true" and CategoryFactory builds the list.
     */
    public Category[] listCategories() throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable("excludeFiles", "true") );
        byte[] response = getResponseFromPOST( "listprojects", params );
        return new CategoryFactory().createCategoryList(parseBuffer(response));
    }

    /**
     * A null category sends no catId, which makes the request the same as listAllProjects'. The
     * difference is that DirectoryFactory builds OnlineEntity results from the reply.
     */
    public OnlineEntity[] listDirectory( Category category ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable("excludeFiles", "false") );
        if (category != null) {
            params.addValue( new StringVariable(CAT_ID, category.getId()) );
        }
        byte[] response = getResponseFromPOST( "listprojects", params );
        return new DirectoryFactory().createDirectoryList( parseBuffer(response) );
    }

    public Project[] listAllProjects() throws IOException {
        URLVariables params = new URLVariables();
        // Boolean.FALSE.toString() yields "false", the same value listDirectory writes as a
        // literal.
        params.addValue( new StringVariable("excludeFiles", (Boolean.FALSE.toString())) );
        byte[] response = getResponseFromPOST( "listprojects", params );
        return new ProjectFactory().createProjectList(parseBuffer(response));
    }

    /**
     * Both ints go out as decimal strings; for example, days=7 and limit=20 become "7" and "20".
     * Negative values are not checked here.
     */
    public Project[] listRecentProjects( int days, int limit ) throws IOException {
        URLVariables variables = new URLVariables();
        variables.addValue( new StringVariable(DAYS, Integer.toString(days)) );
        variables.addValue( new StringVariable(LIMIT, Integer.toString(limit)) );
        byte[] response = getResponseFromPOST( "listrecentprojects", variables );
        return new ProjectFactory().createProjectList( parseBuffer(response) );
    }

    public Object renameProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag ) throws IOException {
        String[] arRequiredKeys = {FILE_ID,DESC,TITLE,TYPE};
        parseParamsForPostData(params,arRequiredKeys);
        /* TODO: Write it! */
        return getResponseFromPOST( "rename", new URLVariables() );
    }

    /**
     * Always sends the project's current id, type and title first, then each newInfo entry in the
     * map's iteration order. Keys and values are cast to String, so a non-String entry raises
     * ClassCastException before anything is posted. An empty map sends just the three fixed pairs.
     * The reply is read as a SaveSessionResponse.
     */
    public Object updateProjectInfo( Project project, Map newInfo ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(FILE_ID, project.getId()) );
        params.addValue( new StringVariable(TYPE, project.getType()) );
        params.addValue( new StringVariable(TITLE, project.getTitle()) );
        
        Iterator iter = newInfo.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            params.addValue( new StringVariable((String) entry.getKey(), (String) entry.getValue()) );
        }

        byte[] response = getResponseFromPOST( "updateprojectinfo", params );
        return new SaveSessionFactory().createSaveSessionResponse( parseBuffer(response) );
    }

    public Object getProjectComments( LinkedHashMap params, /*optional*/ Boolean parseDataFlag ) throws IOException {
        String[] arRequiredKeys = {FILE_ID,TYPE};
        parseParamsForPostData(params,arRequiredKeys);
        /* TODO: Write it! */
        return getResponseFromPOST( "getprojectcomments", new URLVariables() );
    }

    /**
     * limit is converted to a decimal string. date and orderBy go through unchanged, in whatever
     * format the caller supplies.
     */
    public Activity[] listActivities( int limit, String date, String orderBy ) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue( new StringVariable(LIMIT, Integer.toString(limit)) );
        params.addValue( new StringVariable(DATE, date) );
        params.addValue( new StringVariable(ORDER_BY, orderBy) );
        byte[] response = getResponseFromPOST( "listactivities", params );
        return new ActivityFactory().createActivityList( parseBuffer(response) );
    }

    /**
     * getLanguages, getGradeLevels and getSubjects each post an empty request and build their list
     * from the reply through their own factory.
     */
    public Language[] getLanguages() throws IOException {
        byte[] response = getResponseFromPOST( "getlanguages", new URLVariables() );
        return new LanguageFactory().createLanuageList(parseBuffer(response));
    } 

    public GradeLevel[] getGradeLevels() throws IOException {
        byte[] response = getResponseFromPOST( "getgradelevels", new URLVariables() );
        return new GradeLevelFactory().createGradeLevelList(parseBuffer(response));
    }

    public Object getSubjects() throws IOException {
        byte[] response = getResponseFromPOST( "getsubjects", new URLVariables() );
        return new SubjectFactory().createSubjectList( parseBuffer(response) );
    }

    /**
     * The reply bytes are returned unparsed as Object.
     */
    public Object getAccountStorage() throws IOException {
        return getResponseFromPOST( "getaccountstorage", new URLVariables() );
    }



    //------------------------------Methods for Printing Value & Key Pairs in LinkedHashMaps - START
    
    /**
     * This method is a convienience method that calls the method returnAndPrintLinkedHashMapValues()
     * so that the LinkedHashMap data can be printed to System.out. It expects to receive in the incoming
     * LinkedHashMap argument a variety of <key,value> pairs with a variety of subsequent LinkedHashMaps or,
     * if the value isn't a LinkedHashMap, then the value could be a String, a List of arbitrary objects or
     * really any arbitrary object.
     * 
     * @param lHashMap - This LinkedHashMap could be one of many LinkedHashMaps in the overall, master results
     *     LinkedHashMap that was returned from any of the K12Shareâ„¢ methods like, for example, login().
     */
    public void printLinkedHashMapValues(LinkedHashMap lHashMap)
    {
        // Delegates with printFlag true. The assembled String is discarded, so the only result is
        // console output.
        returnAndPrintLinkedHashMapValues(lHashMap, true);
    }

    /**
     * This method is a convienience method that calls the method returnAndPrintLinkedHashMapValues()
     * so that the LinkedHashMap data can be returned in a String to the caller. It expects to receive
     * in the incoming LinkedHashMap argument a variety of <key,value> pairs with a variety of subsequent
     * LinkedHashMaps or, if the value isn't a LinkedHashMap, then the value could be a String, a List of
     * arbitrary objects or really any arbitrary object.
     * 
     * @param lHashMap - This LinkedHashMap could be the overall, master results LinkedHashMap that was
     *     returned from any of the K12Shareâ„¢ methods like, for example, login() or it could be one of
     *     many LinkedHashMaps in the overall, master results LinkedHashMap.
     * @return String - This method returns a String of the lHashMap values.
     */
    public String getLinkedHashMapValues(LinkedHashMap lHashMap)
    {
        return returnAndPrintLinkedHashMapValues(lHashMap, false);
    }

    /**
     * This method could be declared to be static.  It is passed a LinkedHashMap that is expected to have
     * a series of <key,value> pairs with a series of subsequent LinkedHashMaps or, if the value isn't a
     * LinkedHashMap, then the value could be a String, a List of arbitrary objects or really any arbitrary
     * object.  All of these values are collected into a String and, if requested, printed to System.out.
     * 
     * @param lHashMap - This LinkedHashMap could be the overall, master results LinkedHashMap that was
     *     returned from any of the K12Shareâ„¢ methods like, for example, login() or it could be one of
     *     many LinkedHashMaps in the overall, master results LinkedHashMap.
     * @param printFlag - This boolean indicates whether or not the caller wants the values also printed to
     *     System.out.
     * @return String - This method returns a String of the lHashMap values.
     */
    public String returnAndPrintLinkedHashMapValues(LinkedHashMap lHashMap, boolean printFlag)
    {
        // The incoming LinkedHashMap is integral to the whole of this method, so as the first thing,
        // check that it's not null:
        if (null == lHashMap)
        {
            // Element 1 of the current thread's stack trace is normally this method's own frame,
            // since element 0 is getStackTrace itself. It is handed to
            // StringUtils.getClassMethodLine, whose output prefixes the console message before the
            // exception is thrown.
            StackTraceElement trElem2 = Thread.currentThread().getStackTrace()[1];
            System.out.print(StringUtils.getClassMethodLine(this, trElem2));
            String msg = "the lHashMap argument is NULL";
            System.out.println(msg);
            throw new IllegalArgumentException("In K12Share.returnAndPrintLinkedHashMapValues(), " + msg);
        }

        // Output is built here whether or not printFlag is set; printing only mirrors what is
        // appended.
        StringBuffer retVal = new StringBuffer("");
        Set set = lHashMap.entrySet();
        Iterator i = set.iterator();
        // Holds the indent of the last rendered String entry. Starting at 0 means a first entry at
        // depth "00" gets no leading blank line, while one at depth "01" does.
        int previousIndent = 0;
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            // Serves as the printf varargs array. For blank values slot 1 is overwritten with
            // "[empty]", so one array serves both printf formats.
            Object[] args = {entry.getKey(), entry.getValue()};
            // Only String values become key/value lines. LinkedHashMap values and other types fall
            // through to the marker lines below.
            if (entry.getValue() instanceof String)
            {
                // A null key cannot supply the two-character depth prefix, so it is reported with
                // a marker line and skipped.
                if (null == entry.getKey())
                {
                    if (printFlag)
                    {
                        System.out.println("------Null Key String-----");
                    }
                    retVal.append("------Null Key String-----").append("\n");
                    continue;
                }
                // Keys that are empty or whitespace-only are likewise marked and skipped before
                // any depth is parsed.
                if (1 > entry.getKey().toString().trim().length())
                {
                    if (printFlag)
                    {
                        System.out.println("------Blank Key String-----");
                    }
                    retVal.append("------Blank Key String-----").append("\n");
                    continue;
                }
                
                // The first two characters of the key hold the nesting depth
                int indent = 3 * Integer.parseInt(entry.getKey().toString().substring(0, 2));
                // Example: key "02title" gives depth 2 and indent 6. If the previous entry was at
                // indent 3, a blank line is emitted first. A one-character key makes substring
                // throw StringIndexOutOfBoundsException, and a non-digit prefix makes parseInt
                // throw NumberFormatException; neither is caught here.
                if (previousIndent != indent)
                {
                    if (printFlag)
                    {
                        System.out.println( /* blankline */ );
                    }
                    retVal.append("\n");
                    previousIndent = indent;
                }
                
                if (printFlag)
                {
                    System.out.print(getIndentSpaces(indent));
                }
                retVal.append(getIndentSpaces(indent));
                // Whitespace-only values are shown as [empty] without quotes, which keeps them
                // apart from a quoted real value.
                if (1 > entry.getValue().toString().trim().length())
                {
                    args[1] = "[empty]";
                    if (printFlag)
                    {
                        System.out.printf("key => \"%s\", value => %s\n", args);
                    }
                    retVal.append("key => \"").append(args[0].toString()).append("\", value => ").append(args[1].toString()).append("\n");
                    continue;
                }
                
                if (printFlag)
                {
                    System.out.printf("key => \"%s\", value => \"%s\"\n", args);
                }
                retVal.append("key => \"").append(args[0].toString()).append("\", value => \"").append(args[1].toString()).append("\"\n");
                continue;
            }
            // Nested maps are not descended into. Each one produces a single marker line, so its
            // contents never appear in the output.
            if (entry.getValue() instanceof LinkedHashMap)
            {
                if (printFlag)
                {
                    System.out.println("-----LinkedHashMap node-----");
                }
                retVal.append("------LinkedHashMap node-----").append("\n");
                continue;
            }
            
            // Any other value type is reported by its runtime class rather than its contents.
            String msg = "-----Value is type " + entry.getValue().getClass() + "-----";
            if (printFlag)
            {
                System.out.println(msg);
            }
            retVal.append(msg);
        }
        return retVal.toString();
    }
        
    //========================================================================================================

    public static void printReturnValuesToConsole(K12Share objInstance, StackTraceElement trElem, String methodName, LinkedHashMap lHashMap)
    {
        // Prints the caller location taken from trElem, the method name and the entry count. The
        // map's rendering follows, framed by a header line and a trailer line.
        System.out.print(StringUtils.getClassMethodLine(objInstance, trElem) );
        System.out.println("Printing LinkedHashMap Values from " + methodName + "()...");
        System.out.print("There are " + lHashMap.size() + " entries ");
        System.out.println("in the LinkedHashMap\n");
        objInstance.printLinkedHashMapValues(lHashMap);
        System.out.println("\n...end of LinkedHashMap Values...\n");
    }
    
    /**
     * Builds a MockWebBlender as the Application and a K12Share against it, then prints map
     * results through printReturnValuesToConsole. Every Exception or Throwable is caught and
     * reported on System.err, so nothing propagates to the caller.
     */
    public static void defineAndRunTests()
    {
        StackTraceElement trElem = null;
        LinkedHashMap lHashMap = null;
        try
        {
            Application app = new MockWebBlender();
            K12Share objInstance = new K12Share(//
                app, "dev", "portal.example", "ShareOnline",
                "tester@portal.example", "password", null);
            if (null == objInstance)
            {
                throw new RuntimeException(//
                    "In the K12Share.defineAndRunTests() static method...\n" +
                    "   the K12Share object instance is NULL");
            }
            
            System.out.println("Still active in defineAndRunTests() BEFORE the call to K12Share.login()");
            System.out.println("Still active in defineAndRunTests() AFTER the call to K12Share.login()");
            trElem = Thread.currentThread().getStackTrace()[1];
            printReturnValuesToConsole(objInstance, trElem, "login", lHashMap);

            // When the map is null the harness reports it and returns before the remaining prints.
            if (null == lHashMap)
            {
                System.out.println("In K12Share.defineAndRunTests() static method...\n" +//
                    "   the lHashMap returned from the K12Share.whoAmI() method is null");
                return;
            }
            trElem = Thread.currentThread().getStackTrace()[1];
            printReturnValuesToConsole(objInstance, trElem, "whoAmI", lHashMap);

            trElem = Thread.currentThread().getStackTrace()[1];
            printReturnValuesToConsole(objInstance, trElem, "getLanguages", lHashMap);
        }
        catch(Exception e) {
            System.err.println("In the In K12Share.defineAndRunTests() static method...\n" +
                "   this Exception was caught: " +
                e.getClass() + " " +
                e.getMessage() +
                "\n" + e.getStackTrace());
        }
        catch(Throwable e) {
            System.err.println("In the In K12Share.defineAndRunTests() static method...\n" +
                "   this Throwable was caught: " +
                e.getClass() + " " +
                e.getMessage() +
                "\n" + e.getStackTrace());
        }
    }
    
    /**
     * Runs defineAndRunTests through MiscAWT.invokeLater instead of directly on the calling
     * thread.
     */
    public static void nmain(String[] args)
    {
        MiscAWT.invokeLater(new Runnable()
        {
            public void run()
            {
                defineAndRunTests();
            }
        });
    }
}
