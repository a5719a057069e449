package com.sollezo.core.datasources

import com.sollezo.core.models.BMCardToken
import com.sollezo.core.models.StoreOrder

/** Body of POST user/login. [firebaseToken] is set for FIREBASE sign-ins. */
data class SignInRequest(
    val accessToken: String,
    val sessionType: String,
    val firebaseToken: String?
)

/** Body of PATCH user; a null field is left out and stays unchanged. */
data class UpdateUserRequest(
    val publicKey: String,
    val name: String?,
    val email: String?
)

/** Body of POST user/card: the card's tokens, one per processor. */
data class SaveCardRequest(
    val publicKey: String,
    val tokens: List<BMCardToken>
)

/** Body of DELETE user/card. */
data class DeleteCardRequest(
    val publicKey: String,
    val cardId: Int
)

/** Body of POST link/purchase/seat. */
data class LinkPurchaseRequest(
    val userPublicKey: String,
    val barcode: String,
    val purchaseCode: String
)

/** Answer of POST link/purchase/seat. */
data class LinkPurchasesResponse(
    val message: String? = null
)

/** Answer of GET orders (store service). */
data class UserStoreOrdersResponse(
    val orders: List<StoreOrder> = listOf()
)
