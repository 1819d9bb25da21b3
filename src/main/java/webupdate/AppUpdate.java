/*
 * Declares version-number lookups and a web upgrade base for implementers.
 */
package webupdate;

public interface AppUpdate {
    public int getIntVersion();
    public int getIntVersion(int major, int minor);
    public String getWebUpgradeBase();
}
