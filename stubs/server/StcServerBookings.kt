package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the booking jobs.
internal fun StcServer.bookingRoutes() {
}
