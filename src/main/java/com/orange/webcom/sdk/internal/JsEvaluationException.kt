package com.orange.webcom.sdk.internal

/**
 * This exception is thrown when an evaluation of a JavaScript code didn't succeed
 */
class JsEvaluationException(message: String?) : Exception(message)
