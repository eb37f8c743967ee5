package se.melvaren.stc.android.actor

import androidx.annotation.DrawableRes

/**
 * Holds one actor detail row: up to three texts, two drawable resource ids and an ActorViewType
 * tag.
 */
data class ActorModel(
    val mainText: String?,
    val secondaryTextOne: String?,
    val secondaryTextTwo: String?,
    @DrawableRes val descriptionRes: Int,
    @DrawableRes val iconRes: Int,
    val type: ActorViewType
)
