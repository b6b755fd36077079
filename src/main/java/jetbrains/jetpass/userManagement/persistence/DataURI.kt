package jetbrains.jetpass.userManagement.persistence

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

private val DATA_URI = Regex("^data:([^;,]*)((?:;[^;,]*)*),(.*)$", RegexOption.DOT_MATCHES_ALL)

/**
 * Decodes a `data:<mime>[;base64],<data>` URI into a new XdFile, or null when the text is no such
 * URI or its data cannot be decoded. Must run inside a transaction.
 */
fun String.fromDataURI(): XdFile? {
    val match = DATA_URI.matchEntire(trim()) ?: return null
    val (mime, parameters, data) = match.destructured
    val bytes = try {
        if (parameters.split(';').any { it.equals("base64", ignoreCase = true) }) Base64.getMimeDecoder().decode(data)
        else java.net.URLDecoder.decode(data, Charsets.UTF_8).toByteArray()
    } catch (e: IllegalArgumentException) {
        logger.debug(e) { "Cannot decode data URI" }
        return null
    }
    return XdFile.new {
        name = "file"
        mimeType = mime.ifEmpty { "text/plain" }
        content = bytes
    }
}

/** Encodes the file as a `data:<mime>;base64,<data>` URI. */
fun XdFile.toDataURI(): String = "data:$mimeType;base64," + Base64.getEncoder().encodeToString(content ?: ByteArray(0))

@JvmName("fileToDataURI")
fun toDataURI(file: XdFile): String = file.toDataURI()

/**
 * Scales a raster image of [mimeType] down to fit [maxWidth]×[maxHeight], keeping its proportions,
 * and returns it in the same format. SVG images, images that already fit and data that is no
 * readable image are returned unchanged.
 */
fun resizeImage(data: ByteArray, mimeType: String?, maxWidth: Int, maxHeight: Int): ByteArray {
    if (mimeType == null || mimeType.startsWith("image/svg")) return data
    val image = try {
        ImageIO.read(ByteArrayInputStream(data))
    } catch (e: Exception) {
        null
    } ?: return data
    val scale = minOf(maxWidth.toDouble() / image.width, maxHeight.toDouble() / image.height)
    if (scale >= 1.0) return data
    val width = maxOf(1, (image.width * scale).toInt())
    val height = maxOf(1, (image.height * scale).toInt())
    val format = ImageIO.getImageWritersByMIMEType(mimeType).asSequence().firstOrNull()?.originatingProvider?.formatNames?.firstOrNull()
            ?: return data
    val alpha = image.colorModel.hasAlpha() && !format.equals("jpeg", ignoreCase = true) && !format.equals("jpg", ignoreCase = true)
    val scaled = BufferedImage(width, height, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
    scaled.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        drawImage(image, 0, 0, width, height, null)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(scaled, format, it) }.toByteArray()
}
