package com.weltetia.android.ui

enum class AppScreen { Setup, Login, Main }

enum class MainTab(val title: String) { HOME("首页"), NODES("节点"), ACCOUNT("账户") }
