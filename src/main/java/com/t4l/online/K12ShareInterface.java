/*
 * Declares a contract of remote actions in a loose style: each returns Object and takes an
 * optional Boolean parseDataFlag. Most also take their arguments as an untyped LinkedHashMap
 * rather than as domain objects. It ends with three map-rendering methods whose signatures match
 * those defined on K12Share.
 */
package com.t4l.online;

import java.util.LinkedHashMap;

public interface K12ShareInterface
{
    public Object testConnection( /*optional*/ Boolean parseDataFlag );

    /**
     * parseDataFlag is a boxed Boolean, so callers may pass null for it.
     */
    public Object login( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    public Object whoAmI( /*optional*/ Boolean parseDataFlag );

    public Object logout( /*optional*/ Boolean parseDataFlag );
    //-------------------------------

    public Object createFolder( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    public Object deleteFolder( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    //-------------------------------

    public Object createProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    public Object categorizeProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    //-------------------------------

    public Object uploadProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    public Object downloadProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    public Object getProjectPreview( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    //-------------------------------
    
    public Object copyProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    public Object pasteProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    public Object cutProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    public Object deleteProject( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    //------------------------------------ REFER TO THE BELOW FOR NON UPDATE / DELETE ACTIVITY -----------------------
    
    public Object listAllProjects( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    public Object listRecentProjects( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );

    /**
     * Unlike most methods here, getProjectComments takes no parameter map, only the flag.
     */
    public Object getProjectComments( /*optional*/ Boolean parseDataFlag );
    
    public Object listActivities( LinkedHashMap params, /*optional*/ Boolean parseDataFlag );
    
    //-------------------------------

    public Object getLanguages( /*optional*/ Boolean parseDataFlag );
    
    public Object getGradeLevels( /*optional*/ Boolean parseDataFlag );
    
    public Object getSubjects( /*optional*/ Boolean parseDataFlag );
    
    //------------------------Method for Printing Value & Key Pairs in LinkedHashMap
    public void printLinkedHashMapValues(LinkedHashMap lHashMap);
    public String getLinkedHashMapValues(LinkedHashMap lHashMap);
    /**
     * As K12Share defines it, printFlag only controls console output; the rendered String is
     * returned either way.
     */
    public String returnAndPrintLinkedHashMapValues(LinkedHashMap lHashMap, boolean printFlag);
}
