/*
 * Exception carrying only a message; the peer wrapper throws it when an SDP step fails.
 */
package com.synetia.app.calls

class CallError(message: String) : Exception(message)
