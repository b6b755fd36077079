// Stand-in for the JDK 8 internal class com.sun.xml.internal.messaging.saaj.util.ByteInputStream,
// which JDK 17 no longer has: an input stream over the first `count` bytes of a byte array.
package com.sun.xml.internal.messaging.saaj.util

import java.io.ByteArrayInputStream

class ByteInputStream(buf: ByteArray, count: Int) : ByteArrayInputStream(buf, 0, count)
