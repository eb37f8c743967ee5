package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the notification jobs.
internal fun StcServer.notificationRoutes() {
}
