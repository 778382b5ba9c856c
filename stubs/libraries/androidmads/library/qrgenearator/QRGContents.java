/*
 * Stand-in for the androidmads QR generator (androidmads.library.qrgenearator), which no registry serves here:
 * only the members the app calls.
 */
package androidmads.library.qrgenearator;

public final class QRGContents {
    private QRGContents() {
    }

    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";

        private Type() {
        }
    }
}
