package kotlin.time.jdk8

/**
 * Static wrapper so the ClassValue.get call sits outside the calling method.
 */
object `InstantConversionsJDK8Kt$$ExternalSyntheticApiModelOutline0` {
    // Outlined ClassValue.get call used by the coroutines constructor cache
    @JvmStatic
    fun m(o: ClassValue<*>, c: Class<*>): Any? = o.get(c)
}
