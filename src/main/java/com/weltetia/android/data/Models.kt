package com.weltetia.android.data

import kotlinx.serialization.Serializable

enum class RouteMode { SMART, GLOBAL }

@Serializable
data class ApiEnvelope<T>(val data: T? = null, val message: String? = null)

@Serializable
data class LoginRequest(val email: String, val password: String)

@Serializable
data class LoginData(val auth_data: String? = null)

@Serializable
data class PlanData(val name: String = "")

/** The part of XBoard's getSubscribe reply that the client uses: the subscription and the plan shown on the home tab. */
@Serializable
data class SubscriptionData(
    val subscribe_url: String? = null,
    val token: String? = null,
    val plan: PlanData? = null,
    val expired_at: Long? = null,
    val u: Long = 0,
    val d: Long = 0,
    val transfer_enable: Long = 0,
)

data class NodeSummary(val id: Long, val type: String, val name: String, val rate: Double?, val tags: List<String>, val online: Boolean)

data class NoticeData(val id: Long, val title: String, val content: String, val createdAt: Long?)

data class RememberedCredentials(val email: String, val password: String)
