// Stand-in for the old platform's ProxyProperties, which later Android renamed ProxyInfo: the
// same proxy values, built by the old constructors.
package android.net;

/**
 * Unlike the old platform class, this one is a ProxyInfo.
 */
public class ProxyProperties extends ProxyInfo {

    /** A proxy at host:port, bypassed for the comma-separated hosts of exclusionList. */
    public ProxyProperties(String host, int port, String exclusionList) {
        super(host, port, exclusionList);
    }

    /** A proxy given by the PAC file at that URL. */
    public ProxyProperties(String pacFileUrl) {
        super(Uri.parse(pacFileUrl));
    }
}
