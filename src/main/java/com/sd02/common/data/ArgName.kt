package com.sd02.common.data

/** Marks a field filled from the intent extras whose key is the field's name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ArgName
