/*
 * Keeps a byte array given when built; subclasses supply default bytes.
 */
package app.blob;

abstract class ByteBlock {

    private final byte[] bytes;

    ByteBlock(final byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] defaultBytes();
}
