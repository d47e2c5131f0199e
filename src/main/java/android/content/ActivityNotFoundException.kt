package android.content

/** Thrown by [Context.startActivity] when nothing on this desktop can open the intent. */
class ActivityNotFoundException(message: String?) : RuntimeException(message)
