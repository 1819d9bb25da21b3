/*
 * Holds the application name and version; as an AppUpdate it reports the version as
 * major*100+minor (1 and 60 give 160) and an update base address.
 */
package app;

import webupdate.AppUpdate;

public class App implements AppUpdate {    
    
    public final static int MajorVersion=1;
    public final static int MinorVersion=60;
    public final static String NombreApp="Nexo E&P Buffer";

    public static String getVersionString(){
        String s=NombreApp+ " v"+MajorVersion+".";
        // Pads minor to two digits: 60 gives v1.60, and 5 would give v1.05.
        s+=String.format("%1$02d", MinorVersion);
        return s;
    }

    public int getIntVersion (){
        return MajorVersion*100+MinorVersion;
    }
    public int getIntVersion (int major , int minor){
        return major*100+minor;
    }

    public String getWebUpgradeBase() {
        return "http://www.vendor.example/soporte/nep/upg/buffer";
    }

}
