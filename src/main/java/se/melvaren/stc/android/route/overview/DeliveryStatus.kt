/*
 * Lists the three delivery states; the header item gives each its own title and colour.
 */
package se.melvaren.stc.android.route.overview

enum class DeliveryStatus { Pending, NotDelivered, Delivered }
