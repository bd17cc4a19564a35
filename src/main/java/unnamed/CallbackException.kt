package unnamed

/**
 * 回调异常。
 *
 * @property callbackName 发生异常的回调方法名（[CallbackType]）
 */
class CallbackException(
    val callbackName: CallbackType,
    override val cause: Throwable
) : RuntimeException(cause)
