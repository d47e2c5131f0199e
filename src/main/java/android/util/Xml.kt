package android.util

import org.kxml2.io.KXmlParser
import org.xmlpull.v1.XmlPullParser
import kotlin.jvm.JvmStatic

/** Minimal XmlPullParser factory backed by kXML2. */
object Xml {
    @JvmStatic
    fun newPullParser(): XmlPullParser =
        KXmlParser()
}
