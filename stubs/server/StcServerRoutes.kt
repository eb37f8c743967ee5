package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the route jobs.
internal fun StcServer.routeRoutes() {
}
