// Stand-in for Poolakey's Connection (see Payment): the stand-in store holds no service binding to release.
package ir.cafebazaar.poolakey;

public class Connection {
    public void disconnect() {}
}
