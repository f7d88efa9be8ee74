/*
 * Lists the four states a call can be in, from idle to connected.
 */
package com.synetia.app.calls

enum class CallStatus { IDLE, CONNECTING, RINGING, CONNECTED }
