package fonts

import android.content.Context
import android.net.Uri
import emoji.FontMetadataLoader

const val FONT_AUTHORITY = "com.google.android.gms.fonts"
const val EMOJI_FONT = "NotoColorEmojiCompat.ttf"

/** The emoji font configuration: its [loader] reads the font. */
class FontConfig(val loader: FontMetadataLoader)

object FontConfigFactory {
    /** The emoji font configuration, or null when no font provider answers on the content resolver. */
    fun create(context: Context): FontConfig? {
        val client = context.contentResolver.acquireContentProviderClient(FONT_AUTHORITY) ?: return null
        client.close()
        return FontConfig(FontMetadataLoader(context, Uri.parse("content://$FONT_AUTHORITY/$EMOJI_FONT")))
    }
}
