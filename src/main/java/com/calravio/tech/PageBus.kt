package com.calravio.tech

/**
 * جسر خفيف: أي جزء في التطبيق يقدر يطلب من الواجهة تعيد تحميل الصفحة
 * من غير ما يلمس الـ activity مباشرة.
 */
object PageBus {
    /** الواجهة بتتسجل هنا عشان تعرف إن فيه تغيير */
    @Volatile var onChanged: (() -> Unit)? = null

    /**
     * prepJs is passed through as given and may be null.
     */
    @Volatile var onReload: ((prepJs: String?) -> Unit)? = null

    /** يرجّع نتيجة الواجهة، أو false لو مفيش حد متسجل */
    @Volatile var onUpdate: (() -> Boolean)? = null

    fun changed() {
        // This does nothing when no listener is registered.
        onChanged?.invoke()
    }

    fun update(): Boolean = onUpdate?.invoke() ?: false

    fun reload(prepJs: String? = null) {
        onReload?.invoke(prepJs)
    }
}
