/*
 * Registers the app's Glide module so Glide's annotation processor generates its API.
 */
package se.melvaren.stc.android.config

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideModule: AppGlideModule()
