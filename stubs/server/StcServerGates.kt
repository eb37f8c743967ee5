package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the gate jobs.
internal fun StcServer.gateRoutes() {
}
