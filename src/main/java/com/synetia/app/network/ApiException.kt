/*
 * Thrown by ChatApi with a message meant for direct display.
 */
package com.synetia.app.network

class ApiException(message: String) : Exception(message)
