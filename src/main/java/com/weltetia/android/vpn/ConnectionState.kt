package com.weltetia.android.vpn

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
