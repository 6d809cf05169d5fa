/*
 * Function object that discards its input and returns null every time.
 */
package com.lorvetro.mobile.ui.screens

object NullLambdaB : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
