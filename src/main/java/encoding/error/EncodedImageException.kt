package encoding.error

import encoding.model.EncodedImage

/**
 * Exception that carries the encoded image.
 */
internal class EncodedImageException(
    message: String,
    val encodedImage: EncodedImage,
) : RuntimeException(message)
