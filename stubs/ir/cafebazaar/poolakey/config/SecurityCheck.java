// Stand-in for Poolakey's SecurityCheck (see Payment): the stand-in store signs nothing, so there is no check.
package ir.cafebazaar.poolakey.config;

public class SecurityCheck {
    public static class Enable extends SecurityCheck {
        /**
         * The key is discarded.
         */
        public Enable(String rsaPublicKey) {}
    }
}
