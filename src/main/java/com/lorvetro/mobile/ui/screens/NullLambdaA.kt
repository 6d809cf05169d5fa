/*
 * Function object that ignores its argument and always returns null.
 */
package com.lorvetro.mobile.ui.screens

object NullLambdaA : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
