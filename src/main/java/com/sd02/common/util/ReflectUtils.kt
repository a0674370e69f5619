package com.sd02.common.util

import java.lang.reflect.ParameterizedType

object ReflectUtils {

    /**
     * The type argument of [cls]'s generic superclass that is a [bound] (for a holder
     * `LogHolder : BaseHolder<LogData>` and bound HolderData: LogData); null when there is none.
     */
    fun getTypeClass(cls: Class<*>, bound: Class<*>): Class<*>? {
        val type = cls.genericSuperclass as? ParameterizedType ?: return null
        return type.actualTypeArguments.filterIsInstance<Class<*>>().firstOrNull { bound.isAssignableFrom(it) }
    }
}
