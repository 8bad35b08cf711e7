package com.dalvatra.lib.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object ClassUtil {
    /**
     * The type arguments that type, or one of its superclasses, gives genericBase; null when none
     * does.
     */
    @JvmStatic
    fun findActualArgumentsType(type: Class<*>, genericBase: Class<*>): Array<Type>? {
        var current: Class<*>? = type
        while (current != null) {
            val superType = current.genericSuperclass
            if (superType is ParameterizedType && superType.rawType == genericBase) {
                return superType.actualTypeArguments
            }
            current = current.superclass
        }
        return null
    }
}
