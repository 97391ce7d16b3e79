package encoding.model

/**
 * The encoded bytes of an image.
 */
class EncodedImage(val bytes: ByteArray)
