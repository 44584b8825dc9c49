/*
 * Reply listing available rewards; the list defaults to empty.
 */
package it.lordetia.echovisual

data class PointsRewardsResponse(
    val success: Boolean = false,
    val message: String = "",
    val rewards: List<PointsRewardItem> = emptyList()
)
