/*
 * Returns the system HTTP proxy setting as text, read from a fixed preferences file on Mac or from
 * registry queries on Windows. It returns null when the proxy is disabled or the platform is
 * neither.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;

import java.io.File;

public class ProxyLocator {
    
    private ProxyLocator(){}

    
    /**
     * Returns the user defined proxy.  Works only on Mac and Windows.
     * @return String containing the proxy location.
     */
    public static String getProxy(){
        if(OSTricks.usingMac){
            File p = new File("/Volumes/Macintosh HD/Library/Preferences/SystemConfiguration/preferences.plist");
            PListReader pr = new PListReader(p);
            
            String HTTPEnable = pr.getValue("Proxies:HTTPEnable", "integer");
            
            if ("1".equals(HTTPEnable)) {
                // These keys are searched across the whole file, not within the Proxies
                // dictionary, so the first occurrence anywhere wins.
                String HTTPProxy = pr.getValue("HTTPProxy", "string");
                String HTTPPort = pr.getValue("HTTPPort", "integer");
                
                return HTTPProxy+":"+HTTPPort;
            }
        }
        
        else if(OSTricks.usingWindows){
            new RegQuery();
            String PROXYENABLE = RegQuery.getDValue("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v ProxyEnable");
            
            // Only the end of the returned text is checked, so any value ending in 1 counts as
            // enabled.
            if(PROXYENABLE.endsWith("1")){
                String PROXYSERVER = RegQuery.getValue("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v ProxyServer");
                
                return PROXYSERVER;
            }
            
            
        }
        return null;
    }
}
